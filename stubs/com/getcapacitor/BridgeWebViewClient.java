// Stand-in for Capacitor's BridgeWebViewClient (com.getcapacitor); it is not the real library.
// A plain WebViewClient made from a Bridge.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    public BridgeWebViewClient(Bridge bridge) {
    }
}
