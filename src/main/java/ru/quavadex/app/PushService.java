/*
 * Keeps a foreground service running that repeatedly sends a push_pull long-poll to the server and
 * turns the returned events into notifications. A worker thread runs loop, which calls pullOnce.
 * PushWatch's alarm can call the same pullOnce from a receiver, and the PULL lock keeps the two
 * from overlapping. Shared static state ties them together: alive and lastPull tell the watchdog
 * whether the loop is working, callShown and callHandled stop a call from being shown twice, and
 * micForCall switches the foreground type and a wake lock during a call. Preferences hold the
 * token, the since cursor and the sets of shown tags that later replies use to clear
 * notifications.
 */
package ru.quavadex.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Фоновый пуш-канал: foreground-сервис, который long-poll'ом (op push_pull)
 * забирает события с сервера и показывает их уведомлениями.
 */
public class PushService extends Service {

    /**
     * Static so that callMic can set it before a service instance exists; a fresh instance's
     * onCreate then calls promote with the flag already set.
     */
    static volatile boolean micForCall = false;
    static final String PREFS = "gdz_push";
    /**
     * The endpoint can be overridden through the quavadex.api system property; otherwise the
     * built-in default is used.
     */
    private static final String API =
        System.getProperty("quavadex.api", "https://push-hub.example/api/studio/platform");
    static final String PKG_DZYAK = "ru.quavadex.app";
    static final String PKG_MESSENGER = "ru.quavadex.messenger";
    private static final boolean UPDATE_NOTICE = true;
    /**
     * The loop waits FAST_MS after a pull while a call is shown in the shade and SLOW_MS
     * otherwise; FAST_MS is also the base of the error backoff.
     */
    private static final long SLOW_MS = 600, FAST_MS = 400;
    /**
     * Sent to the server as the long-poll wait and also used to size the read timeout, so the two
     * must change together.
     */
    private static final int LONG_WAIT_SEC = 20;
    private static final int FG_ID = 4107;

    /** Сериализует pull'ы сервиса и ресивера PushWatch. */
    private static final Object PULL = new Object();
    /**
     * Set only after a pull completes without throwing; PushWatch compares it with the clock to
     * decide whether the loop is stalled.
     */
    static volatile long lastPull;

    /** callId звонков, уже показанных в шторке. */
    private static final Set<String> callShown =
            Collections.synchronizedSet(new HashSet<>());

    /** callId звонков, уже принятых в WebView: повторно их не показываем. */
    private static final Set<String> callHandled =
            Collections.synchronizedSet(new HashSet<>());
    /**
     * Moving the id from callShown to callHandled keeps later polls from notifying that call again
     * while the server still lists it.
     */
    static void markCallHandled(String callId) {
        if (callId != null && !callId.isEmpty()) { callHandled.add(callId); callShown.remove(callId); }
    }
    /**
     * Chooses the branch in pullLocked: all events are shown when false, and only new calls are
     * shown when true.
     */
    static volatile boolean appVisible;
    /** Цикл опроса запущен. */
    static volatile boolean alive;

    /** callId события: поле callId либо суффикс тега gdz-n-call-/gdz-call-. */
    private static String callIdOfEvent(JSONObject e) {
        // An empty result means the event is not tracked as a call anywhere. For example, a tag of
        // "gdz-call-abc" with no callId field gives "abc".
        if (e == null) return "";
        String id = e.optString("callId", "").trim();
        if (!id.isEmpty()) return id;
        String tag = e.optString("tag", "");
        if (tag.startsWith("gdz-n-call-")) return tag.substring("gdz-n-call-".length());
        if (tag.startsWith("gdz-call-")) return tag.substring("gdz-call-".length());
        return "";
    }

    /**
     * Used as the gate for starting the service, running the loop and handling alarm ticks.
     */
    static boolean hasToken(Context ctx) {
        return !prefs(ctx).getString("token", "").isEmpty();
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /** Устойчивый id устройства: SHA-256 от ANDROID_ID (или случайного UUID),
     *  считается один раз и хранится в prefs. */
    static String deviceId(Context ctx) {
        // The id is computed once and cached under "device", so later calls return the stored
        // string even if ANDROID_ID changes.
        SharedPreferences p = prefs(ctx);
        String id = p.getString("device", "");
        if (!id.isEmpty()) return id;
        String raw = null;
        try { raw = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); }
        catch (Exception ignore) {}
        try {
            // A random UUID is used when ANDROID_ID is unavailable, and it is made stable only by
            // being cached below.
            if (raw == null || raw.isEmpty()) raw = UUID.randomUUID().toString();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(("gdz-device:" + raw).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("android-");
            // Twelve digest bytes give 24 hex characters, so the id is "android-" followed by 24
            // hex digits.
            for (int i = 0; i < 12; i++) sb.append(String.format("%02x", dig[i]));
            id = sb.toString();
        } catch (Exception e) { id = "android-" + Long.toHexString(System.nanoTime()); }
        // The fallback nanoTime id is cached as well, so even that path gives a stable value
        // afterwards.
        p.edit().putString("device", id).apply();
        return id;
    }

    /**
     * Any lookup failure, including package-not-found, is reported as not installed.
     */
    static boolean installed(Context ctx, String pkg) {
        try { ctx.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (Exception e) { return false; }
    }

    /**
     * Sent with every pull so the server knows which of the two packages are on the device; if a
     * put fails, the partial object is still returned.
     */
    static JSONObject ourApps(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            o.put("dzyak", installed(ctx, PKG_DZYAK));
            o.put("messenger", installed(ctx, PKG_MESSENGER));
        } catch (Exception ignore) {}
        return o;
    }

    static void start(Context ctx) {
        // Without a token there is nothing to poll, so neither the alarm nor the service is
        // started.
        if (!hasToken(ctx)) return;
        // The alarm is armed before the start attempt, whose exception is swallowed, so a failed
        // start is retried by the watchdog.
        PushWatch.arm(ctx);
        Intent i = new Intent(ctx, PushService.class);
        try {
            // From API 26 (O) a background start must go through startForegroundService, and
            // promote later calls startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ignore) {}
    }

    static void stop(Context ctx) {
        // The alarm is cancelled first so that it cannot start the service again after the stop.
        PushWatch.disarm(ctx);
        ctx.stopService(new Intent(ctx, PushService.class));
    }

    /** Включает или снимает тип FGS «микрофон» на время звонка. */
    static void callMic(Context ctx, boolean on) {
        micForCall = on;
        Intent i = new Intent(ctx, PushService.class);
        // The extra makes onStartCommand change the flag explicitly; starts without the extra
        // leave it unchanged.
        i.putExtra("callMic", on);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ignore) {}
    }

    private Thread worker;
    private volatile boolean running;
    private PowerManager.WakeLock lock;
    /**
     * A separate lock, held only while micForCall is set, so call time does not depend on the
     * polling lock.
     */
    private PowerManager.WakeLock callLock;

    private void promote() {
        // The microphone type is added only on API 30 (R) and above, and the three-argument
        // startForeground used below exists only from API 29 (Q).
        int t = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
        if (micForCall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            t |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(FG_ID, Notices.background(this), t);
            } else {
                startForeground(FG_ID, Notices.background(this));
            }
        } catch (Exception e) {
            // Не вышло с типом — пробуем без него.
            try { startForeground(FG_ID, Notices.background(this)); } catch (Exception ignore) {}
        }
        // Фоновое уведомление скрыто пользователем — снимаем его, если не идёт звонок.
        if (!micForCall && prefs(this).getBoolean("bgHidden", false)) {
            // The service keeps running after its notification is removed; during a call the
            // notification stays because the microphone type needs the foreground state.
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignore) {}
        }
        if (micForCall) {
            if (callLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    callLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quavadex:call");
                    // With reference counting off, one release frees the lock however many times
                    // promote acquired it.
                    callLock.setReferenceCounted(false);
                }
            }
            // Acquired on each promote that runs during a call and released on the first promote
            // after the call ends.
            if (callLock != null && !callLock.isHeld()) callLock.acquire();
        } else if (callLock != null && callLock.isHeld()) {
            callLock.release();
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        Notices.channels(this);
        promote();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Created here but acquired only in onStartCommand when the worker thread starts, and
        // released in onDestroy.
        if (pm != null) { lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quavadex:push"); lock.setReferenceCounted(false); }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The hide choice is stored in preferences so that every later promote, including after a
        // restart, drops the notification.
        if (intent != null && intent.getBooleanExtra("hideBg", false)) {
            prefs(this).edit().putBoolean("bgHidden", true).apply();
        }
        // Флаг микрофона меняем только явным extra; старты без него его не сбрасывают.
        if (intent != null && intent.hasExtra("callMic")) {
            micForCall = intent.getBooleanExtra("callMic", false);
        }
        // Runs on every start command so that the foreground type and the call wake lock follow
        // the current micForCall value.
        promote();
        if (!hasToken(this)) {
            // Без токена сервис нужен только пока идёт звонок.
            if (!micForCall) stopSelf();
            // Sticky only while a call needs the service; otherwise the system should not recreate
            // a service that has no token.
            return micForCall ? START_STICKY : START_NOT_STICKY;
        }
        // Seen by PushWatch together with lastPull; onDestroy clears it.
        alive = true;
        if (!running) {
            running = true;
            if (lock != null) lock.acquire();
            worker = new Thread(this::loop, "gdz-push");
            worker.start();
        } else if (worker != null) worker.interrupt(); // будим спящий цикл
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Schedules a watchdog tick two seconds later so polling resumes quickly if the system
        // kills the process.
        PushWatch.soon(this);
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        running = false;
        alive = false;
        if (worker != null) worker.interrupt();
        // Both locks are checked with isHeld, because release on a lock that is not held throws.
        if (lock != null && lock.isHeld()) lock.release();
        if (callLock != null && callLock.isHeld()) callLock.release();
        // Просим будильник поднять сервис снова.
        if (hasToken(this)) PushWatch.soon(this);
        super.onDestroy();
    }

    /** Есть ли у активной сети интернет; если узнать не удалось — считаем, что есть. */
    static boolean online(Context ctx) {
        // Returns false only when an active network is found without the internet capability; with
        // no active network the capabilities are null, which also gives false.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkCapabilities c = cm.getNetworkCapabilities(cm.getActiveNetwork());
                return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        } catch (Exception ignore) {}
        // When the connectivity service is missing or a call throws, a pull is still tried and its
        // own error drives the backoff.
        return true;
    }

    /** Цикл опроса: long-pull, затем короткая пауза; при ошибках — растущая пауза до 3 c. */
    private void loop() {
        // Counts consecutive failures and is reset by any successful pull; offline rounds leave it
        // unchanged.
        int fails = 0;
        while (running) {
            long sleep = FAST_MS;
            try {
                if (online(this)) {
                    // Offline rounds skip the pull and just wait the normal pause.
                    pullOnce(this);
                    fails = 0;
                }
                // Пока в шторке есть звонок — опрашиваем чаще.
                if (callShown.isEmpty()) sleep = SLOW_MS;
            } catch (Unauthorized unauth) {
                // Токен отозван — дальше опрашивать бессмысленно.
                prefs(this).edit().remove("token").apply();
                // The token is already removed, so this stop schedules no new alarm.
                PushWatch.disarm(this);
                running = false;
                stopSelf();
                return;
            } catch (Exception e) {
                Log.w("GdzPush", "pull: " + e);
                fails++;
                // Doubling capped at four steps and then at 3000 ms: 1 failure gives 800 ms, 2
                // give 1600 ms, 3 or more give 3000 ms, because 3200 and 6400 are both cut to
                // 3000.
                sleep = Math.min(3000, FAST_MS * (1L << Math.min(fails, 4)));
            }
            // Interruption is expected: onDestroy uses it to stop the loop, which then sees
            // running false, and onStartCommand uses it to pull at once.
            try { Thread.sleep(sleep); } catch (InterruptedException ie) { /* стоп или проснулись */ }
        }
    }

    /**
     * Thrown when no token is stored or the server answers 401; both callers respond by removing
     * the token and cancelling the alarm.
     */
    static class Unauthorized extends Exception {}

    /** Один pull; общий для сервиса и ресивера PushWatch. */
    static void pullOnce(Context ctx) throws Exception {
        synchronized (PULL) {
            pullLocked(ctx);
            // Skipped when pullLocked throws, so lastPull reflects only completed pulls.
            lastPull = System.currentTimeMillis();
        }
    }

    /**
     * Each call makes one POST, applies the reply's update notice and clears read notifications,
     * then shows events; it must run under PULL because it reads and writes the shared since
     * cursor and call sets.
     */
    private static void pullLocked(Context ctx) throws Exception {
        SharedPreferences p = prefs(ctx);
        String token = p.getString("token", "");
        if (token.isEmpty()) throw new Unauthorized();
        double since = Double.longBitsToDouble(p.getLong("since", 0));
        JSONObject body = new JSONObject();
        body.put("op", "push_pull");
        body.put("token", token);
        body.put("since", since);
        body.put("apps", ourApps(ctx));
        String ft = FcmService.token(ctx);
        // An FCM token shorter than 32 characters is left out of the request.
        if (ft != null && ft.length() >= 32) body.put("fcmToken", ft);
        body.put("wait", LONG_WAIT_SEC);

        HttpURLConnection conn = (HttpURLConnection) new URL(API).openConnection();
        conn.setConnectTimeout(8000);
        // 28 seconds: the server's 20 s wait plus 8 s of slack before the read counts as failed.
        conn.setReadTimeout((LONG_WAIT_SEC + 8) * 1000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", "GranaDzyakApp (Android push)");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        if (code != 200) conn.disconnect();
        // A 401 becomes Unauthorized so the callers can drop the token; any other non-200 is an
        // ordinary failure that feeds the backoff.
        if (code == 401) throw new Unauthorized();
        if (code != 200) throw new Exception("http " + code);

        // The whole body is buffered before parsing; reading stops when read returns 0 or -1.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        JSONObject reply = new JSONObject(out.toString("UTF-8"));

        // Токен сменился, пока висел long-poll, — ответ устарел.
        if (!token.equals(p.getString("token", ""))) return;
        // The cursor moves to the server's "now" only after the token check; if "now" is missing,
        // the previous value is kept.
        p.edit().putLong("since", Double.doubleToRawLongBits(reply.optDouble("now", since))).apply();

        checkUpdate(ctx, reply.optJSONObject("latest"));
        clearRead(ctx, reply.optJSONArray("dmUnreadPeers"));
        // Both clears run before events are handled, using the shown-sets as they stood before
        // this reply.
        clearSeen(ctx, reply.optJSONArray("notifUnread"));

        // An empty event list is taken to mean no call is ringing, so both call sets are reset.
        JSONArray events = reply.optJSONArray("events");
        if (events == null || events.length() == 0) {
            // Событий нет — активных звонков тоже.
            if (!callShown.isEmpty()) { callShown.clear(); callHandled.clear(); }
            return;
        }

        // Звонки, пропавшие из ответа, забываем.
        Set<String> liveCalls = new HashSet<>();
        // Collects the ids of calls still listed, so that shown or handled ids for calls that have
        // ended can be dropped below.
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (e == null || !"call".equals(e.optString("kind", ""))) continue;
            String callId = callIdOfEvent(e);
            if (!callId.isEmpty()) liveCalls.add(callId);
        }
        // Iterates over a copy because entries are removed from callShown during the loop.
        for (String callId : new HashSet<>(callShown)) {
            if (!liveCalls.contains(callId)) { callShown.remove(callId); callHandled.remove(callId); }
        }

        // Приложение не на экране: показываем все события и запоминаем теги для снятия.
        if (!appVisible) {
            // Copies are made because the set returned by getStringSet must not be modified in
            // place.
            final Set<String> dmShown = new HashSet<>(p.getStringSet("dmShown", new HashSet<>()));
            final Set<String> nShown = new HashSet<>(p.getStringSet("nShown", new HashSet<>()));
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.optJSONObject(i);
                if (e == null) continue;
                String kind = e.optString("kind", "");
                String href = e.optString("href", "#/");
                String tag = e.optString("tag", "");
                if ("call".equals(kind)) {
                    String callId = callIdOfEvent(e);
                    // A call is shown once per callId, and never if the WebView already handled
                    // it; call events without an id are not shown at all.
                    if (!callId.isEmpty() && !callHandled.contains(callId) && !callShown.contains(callId)) {
                        callShown.add(callId);
                        Notices.show(ctx, tag, e.optString("title", "ГранаДзяк"),
                            e.optString("body", ""), href.startsWith("#/") ? href : "#/",
                            (long) (e.optDouble("ts", 0) * 1000), kind);
                        // Call tags with the gdz-n- prefix are tracked as well, so clearSeen can
                        // remove them once the server no longer lists them as unread.
                        if (tag.startsWith("gdz-n-")) nShown.add(tag.substring("gdz-n-".length()));
                    }
                    continue;
                }
                Notices.show(ctx, tag,
                    e.optString("title", "ГранаДзяк"),
                    e.optString("body", ""),
                    href.startsWith("#/") ? href : "#/",
                    (long) (e.optDouble("ts", 0) * 1000), kind);
                if (tag.startsWith("gdz-dm-")) dmShown.add(tag.substring("gdz-dm-".length()));
                if (tag.startsWith("gdz-n-")) nShown.add(tag.substring("gdz-n-".length()));
            }
            // The stored sets only grow here; clearRead and clearSeen shrink them as items are
            // read.
            p.edit().putStringSet("dmShown", dmShown).putStringSet("nShown", nShown).apply();
            return;
        }

        // Приложение на экране: показываем только новые звонки и передаём их в активити.
        for (int i = 0; i < events.length(); i++) {
            // Non-call events are skipped while the app is visible and are not added to the shown
            // sets.
            JSONObject e = events.optJSONObject(i);
            if (e == null || !"call".equals(e.optString("kind", ""))) continue;
            String callId = callIdOfEvent(e);
            if (callId.isEmpty() || callHandled.contains(callId) || callShown.contains(callId)) continue;
            callShown.add(callId);
            String href = e.optString("href", "#/");
            String tag = e.optString("tag", "");
            Notices.show(ctx, tag, e.optString("title", "ГранаДзяк"),
                e.optString("body", ""), href.startsWith("#/") ? href : "#/",
                (long) (e.optDouble("ts", 0) * 1000), "call");
            // The call is both notified and passed to the activity, and it stays in callShown so
            // later polls do not repeat it.
            MainActivity.pokeIncomingCall(callId,
                e.optString("title", ""), e.optString("body", ""),
                e.optBoolean("video", false), tag, true);
        }
    }

    /** Снимает уведомления ЛС по собеседникам, у которых больше нет непрочитанных. */
    private static void clearRead(Context ctx, JSONArray unreadPeers) {
        // A missing array changes nothing, but an empty array counts as no unread peers, so every
        // tracked DM notification is cleared.
        if (unreadPeers == null) return;
        SharedPreferences p = prefs(ctx);
        Set<String> dmShown = p.getStringSet("dmShown", null);
        if (dmShown == null || dmShown.isEmpty()) return;
        Set<String> unread = new HashSet<>();
        for (int i = 0; i < unreadPeers.length(); i++) unread.add(unreadPeers.optString(i, ""));
        Set<String> keep = new HashSet<>();
        for (String peerId : dmShown) {
            if (unread.contains(peerId)) { keep.add(peerId); continue; }
            Notices.clear(ctx, "gdz-dm-" + peerId);
        }
        // Preferences are written only when at least one entry was dropped.
        if (keep.size() != dmShown.size()) p.edit().putStringSet("dmShown", keep).apply();
    }

    /** То же для прочих уведомлений (теги gdz-n-<nid>). */
    private static void clearSeen(Context ctx, JSONArray unreadNids) {
        // Same rules as clearRead: a null array is ignored, and an empty array clears every
        // tracked gdz-n- notification.
        if (unreadNids == null) return;
        SharedPreferences p = prefs(ctx);
        Set<String> nShown = p.getStringSet("nShown", null);
        if (nShown == null || nShown.isEmpty()) return;
        Set<String> unread = new HashSet<>();
        for (int i = 0; i < unreadNids.length(); i++) unread.add(unreadNids.optString(i, ""));
        Set<String> keep = new HashSet<>();
        for (String nid : nShown) {
            if (unread.contains(nid)) { keep.add(nid); continue; }
            Notices.clear(ctx, "gdz-n-" + nid);
        }
        if (keep.size() != nShown.size()) p.edit().putStringSet("nShown", keep).apply();
    }

    /** Уведомляет о новой версии приложения один раз на версию. */
    private static void checkUpdate(Context ctx, JSONObject latest) {
        if (latest == null) return;
        JSONObject platform = latest.optJSONObject("android");
        String version = platform == null ? "" : platform.optString("version", "");
        if (version.isEmpty()) return;
        String current;
        // If the running version cannot be read, no notice is shown.
        try { current = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return; }
        SharedPreferences p = prefs(ctx);
        // updShown records the last version announced, so each newer version produces one notice.
        if (newer(version, current) && !version.equals(p.getString("updShown", ""))) {
            p.edit().putString("updShown", version).apply();
            Notices.show(ctx, "gdz-update",
                "Вышло обновление ГранаДзяк " + version,
                "У вас " + current + ". Нажмите, чтобы обновить — вход и переписка сохранятся.",
                "#/apps", System.currentTimeMillis());
        }
    }

    /**
     * Compares dot-separated parts numerically, padding the shorter version with zeros. For
     * example, "1.10" against "1.9" gives 10 > 9, so true; "2.0" against "2" is equal, so false.
     */
    static boolean newer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = (current == null ? "0" : current).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? num(a[i]) : 0;
            int y = i < b.length ? num(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }
    /**
     * Non-digits are removed first, so "3b" reads as 3; a part with no digits makes parseInt throw
     * and counts as 0.
     */
    private static int num(String s) { try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; } }
}
