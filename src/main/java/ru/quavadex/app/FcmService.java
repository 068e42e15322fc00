/*
 * Handles Firebase Cloud Messaging: it stores the device token and turns data messages into
 * notifications. The token lives in PushService's preferences under "fcmToken". saveToken acts
 * only when the value changes, and only when the user's "token" is set does it start PushService
 * and run one pull on a background thread. onMessageReceived normalises the payload, rings for
 * "call" messages or shows an ordinary notice otherwise, then always starts PushService and pulls
 * once.
 */
package ru.quavadex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Приём FCM data-сообщений: показывает уведомление или входящий звонок
 *  и запускает PushService с разовым опросом. */
public class FcmService extends FirebaseMessagingService {

    private static final String TAG = "gdz-fcm";

    static String token(Context ctx) { return PushService.prefs(ctx).getString("fcmToken", ""); }

    static void saveToken(Context ctx, String t) {
        if (t == null) t = "";
        SharedPreferences p = PushService.prefs(ctx);
        // Null counts as empty, so clearing the token is stored too; an unchanged token causes no
        // restart or pull.
        if (t.equals(p.getString("fcmToken", ""))) return;   // токен не изменился
        p.edit().putString("fcmToken", t).apply();
        // сервис и регистрация — только если уже вошли; сеть — в отдельном потоке
        if (!t.isEmpty() && !p.getString("token", "").isEmpty()) {
            try { PushService.start(ctx); } catch (Exception ignored) {}
            // The thread holds the application context, not the service or activity that called.
            final Context app = ctx.getApplicationContext();
            new Thread(() -> { try { PushService.pullOnce(app); } catch (Exception ignored) {} },
                       "gdz-fcm-reg").start();
        }
    }

    /**
     * Асинхронно запрашивает токен у Firebase и сохраняет его.
     */
    static void refresh(Context ctx) {
        final Context app = ctx.getApplicationContext();
        try {
            // Exceptions thrown here are logged; the token arrives later through the success
            // listener.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(t -> saveToken(app, t))
                    .addOnFailureListener(e -> Log.w(TAG, "getToken", e));
        } catch (Exception e) {
            Log.w(TAG, "refresh", e);
        }
    }

    @Override public void onNewToken(String token) { saveToken(this, token); }

    @Override public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        if (d == null || d.isEmpty()) return;
        try {
            String kind = str(d, "kind"), title = str(d, "title"), body = str(d, "body");
            String href = str(d, "href"), tag = str(d, "tag");
            long ts = 0;
            // ts arrives in seconds and is converted to milliseconds ("1234" becomes 1234000); a
            // missing or non-numeric value leaves 0, and the current time is used instead.
            try { ts = Long.parseLong(str(d, "ts")) * 1000L; } catch (Exception ignored) {}
            if (href.isEmpty()) href = "#/";
            // Only internal "#/…" targets are allowed; any other link, for example one starting
            // "https:", becomes "#/".
            if (!href.startsWith("#/")) href = "#/";
            if ("call".equals(kind)) {
                String callId = str(d, "callId");
                // With no callId, it is taken from the tag: "gdz-n-call-42" gives "42".
                if (callId.isEmpty() && tag.startsWith("gdz-n-call-")) callId = tag.substring("gdz-n-call-".length());
                boolean video = "1".equals(str(d, "video"));
                // An empty tag is rebuilt from the call id, so the notice still carries the
                // "gdz-n-call-" prefix that DismissReceiver treats as a call.
                String nt = tag.isEmpty() && !callId.isEmpty() ? "gdz-n-call-" + callId : tag;
                Notices.ring(this, nt,
                        title.isEmpty() ? "ГранаДзяк" : title,
                        body.isEmpty() ? (video ? "Вам звонят по видео" : "Вам звонят") : body,
                        href, ts > 0 ? ts : System.currentTimeMillis());
                // сразу сообщаем о входящем звонке
                if (!callId.isEmpty()) MainActivity.pokeIncomingCall(callId, title, body, video, nt, true);
            } else {
                // Messages other than calls fall back to the tag "gdz-fcm" and the kind "site".
                Notices.show(this, tag.isEmpty() ? "gdz-fcm" : tag,
                        title.isEmpty() ? "ГранаДзяк" : title,
                        body.isEmpty() ? "Новое уведомление" : body,
                        href, ts > 0 ? ts : System.currentTimeMillis(), kind.isEmpty() ? "site" : kind);
            }
        } catch (Exception e) {
            Log.w(TAG, "fcm handle", e);
        }

        // процесс мог быть поднят ради FCM — запускаем сервис и разовый опрос
        try { PushService.start(this); } catch (Exception ignored) {}
        // Unlike saveToken, this pull runs on the messaging service's own thread.
        try { PushService.pullOnce(this); } catch (Exception ignored) {}
    }

    private static String str(Map<String, String> d, String k) {
        String v = d.get(k);
        // Missing keys read as an empty string and values are trimmed, so callers test only
        // isEmpty().
        return v == null ? "" : v.trim();
    }
}
