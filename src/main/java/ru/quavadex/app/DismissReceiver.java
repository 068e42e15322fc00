package ru.quavadex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Срабатывает, когда пользователь смахнул наше уведомление: для звонков глушит
 *  рингтон, для остальных выбрасывает тег из PushService.dmShown и сообщает
 *  серверу, что уведомление просмотрено. */
public class DismissReceiver extends BroadcastReceiver {
    static final String EXTRA_TAG = "gdz_tag";
    private static final String API =
        System.getProperty("quavadex.api", "https://platform.example/api/studio/platform");

    @Override public void onReceive(Context context, Intent intent) {
        // A null intent becomes an empty tag, but getStringExtra can still return null, so both
        // cases are checked below.
        String tag = intent == null ? "" : intent.getStringExtra(EXTRA_TAG);
        // Call tags only silence the ringtone. Nothing is sent to the server and the stored
        // preferences stay untouched.
        if (tag != null && (tag.startsWith("gdz-n-call-") || tag.startsWith("gdz-call-"))) {
            // смахнули уведомление звонка — останавливаем рингтон
            Notices.stopTone();
            return;
        }
        SharedPreferences p = PushService.prefs(context);
        String token = p.getString("token", "");
        // Without a tag or a login token there is nothing to report, so no request is made.
        if (tag == null || tag.isEmpty() || token.isEmpty()) return;
        if (tag.startsWith("gdz-dm-")) {
            // The stored set is copied before editing, because SharedPreferences does not allow
            // changing the set returned by getStringSet in place.
            Set<String> shown = new HashSet<>(p.getStringSet("dmShown", new HashSet<>()));
            if (shown.remove(tag.substring("gdz-dm-".length()))) p.edit().putStringSet("dmShown", shown).apply();
        }
        // сеть — в отдельном потоке; goAsync держит ресивер живым до конца запроса
        final PendingResult pending = goAsync();
        // disconnect() and pending.finish() run in finally, so the connection and the receiver are
        // released even when the request fails.
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                JSONObject b = new JSONObject();
                b.put("op", "push_seen"); b.put("token", token); b.put("tag", tag);
                c = (HttpURLConnection) new URL(API).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("User-Agent", "GranaDzyakApp (Android push)");
                try (OutputStream os = c.getOutputStream()) { os.write(b.toString().getBytes(StandardCharsets.UTF_8)); }
                // Reading the response code completes the exchange. The response body is not used.
                c.getResponseCode();
            } catch (Exception e) { /* сеть недоступна — просто пропускаем */ }
            finally { if (c != null) c.disconnect(); pending.finish(); }
        }, "gdz-dismiss").start();
    }
}
