// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging); it is not
// the real library. Its data are the string extras of the delivering intent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras == null) return;
        for (String k : extras.keySet()) {
            Object v = extras.get(k);
            if (v instanceof String) data.put(k, (String) v);
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
