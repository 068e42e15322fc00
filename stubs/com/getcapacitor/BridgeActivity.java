// Stand-in for Capacitor's BridgeActivity (com.getcapacitor), the host runtime that the app's web
// code runs in; it is not the real library. It shows one WebView and hands out its Bridge.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        bridge = new Bridge(webView);
        bridge.setWebViewClient(new BridgeWebViewClient(bridge));
        setContentView(webView);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onDestroy() {
        bridge.getWebView().destroy();
        super.onDestroy();
    }
}
