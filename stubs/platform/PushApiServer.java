// Stand-in for the platform's push API server (POST /api/studio/platform, JSON bodies with "op");
// it is not the real server. It runs on 127.0.0.1 and keeps everything in memory. It serves the
// app's ops push_pull and push_seen, and its own ops push_event, push_call_end, push_latest and
// push_revoke for what other people and the site do.
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushApiServer {

    /** What the server keeps for one login token. */
    private static final class Account {
        final List<JSONObject> events = new ArrayList<>();
        /** Live calls by call id: they go out in every reply until they end. */
        final Map<String, JSONObject> calls = new LinkedHashMap<>();
        final Set<String> dmUnreadPeers = new LinkedHashSet<>();
        final Set<String> notifUnread = new LinkedHashSet<>();
        String fcmToken = "";
        JSONObject apps = new JSONObject();
    }

    private final HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Set<String> revoked = new HashSet<>();
    private String latestAndroid = "";
    /** Seconds; each event gets a later time than the one before. */
    private double lastTs;
    /** Grows with every change, so a held pull knows it has something to say. */
    private long changes;
    private boolean stopped;

    public PushApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/studio/platform", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new PushApiServer(port);
        System.out.println("push API on http://127.0.0.1:" + port + "/api/studio/platform");
    }

    public void stop() {
        synchronized (this) { stopped = true; notifyAll(); }
        http.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        int code = 200;
        JSONObject out;
        try {
            JSONObject in = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String token = in.optString("token", "");
            switch (in.optString("op", "")) {
                case "push_pull":
                    out = pull(token, in);
                    if (out == null) { code = 401; out = new JSONObject().put("error", "unauthorized"); }
                    break;
                case "push_seen": seen(token, in.optString("tag", "")); out = ok(); break;
                case "push_event": event(token, in); out = ok(); break;
                case "push_call_end": endCall(token, in.optString("callId", "")); out = ok(); break;
                case "push_latest": setLatest(in.optString("version", "")); out = ok(); break;
                case "push_revoke": revoke(token); out = ok(); break;
                default: code = 400; out = new JSONObject().put("error", "unknown op");
            }
        } catch (Exception e) {
            code = 400;
            out = new JSONObject();
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, body.length);
        try (OutputStream os = x.getResponseBody()) { os.write(body); }
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private Account account(String token) {
        return accounts.computeIfAbsent(token, t -> new Account());
    }

    private double tick() {
        lastTs = Math.max(System.currentTimeMillis() / 1000.0, lastTs + 0.001);
        return lastTs;
    }

    /**
     * Events newer than since, and every live call. With nothing to send it holds up to wait
     * seconds, until something changes. null: the token is revoked.
     */
    synchronized JSONObject pull(String token, JSONObject in) throws Exception {
        if (revoked.contains(token)) return null;
        Account a = account(token);
        if (in.has("fcmToken")) a.fcmToken = in.getString("fcmToken");
        if (in.has("apps")) a.apps = in.getJSONObject("apps");
        double since = in.optDouble("since", 0);
        long deadline = System.currentTimeMillis() + Math.max(0, in.optInt("wait", 0)) * 1000L;
        long seenChanges = changes;
        JSONArray events = new JSONArray();
        while (true) {
            for (JSONObject e : a.events) if (e.getDouble("ts") > since) events.put(e);
            for (JSONObject call : a.calls.values()) events.put(call);
            long left = deadline - System.currentTimeMillis();
            if (events.length() > 0 || changes != seenChanges || left <= 0 || stopped) break;
            wait(left);
            if (revoked.contains(token)) return null;
        }
        return new JSONObject()
            .put("now", Math.max(System.currentTimeMillis() / 1000.0, lastTs))
            .put("events", events)
            .put("dmUnreadPeers", new JSONArray(a.dmUnreadPeers))
            .put("notifUnread", new JSONArray(a.notifUnread))
            .put("latest", new JSONObject().put("android", new JSONObject().put("version", latestAndroid)));
    }

    /** The user saw a notification: gdz-dm-PEER or gdz-n-NID is read. */
    public synchronized void seen(String token, String tag) {
        Account a = account(token);
        if (tag.startsWith("gdz-dm-")) a.dmUnreadPeers.remove(tag.substring("gdz-dm-".length()));
        else if (tag.startsWith("gdz-n-")) a.notifUnread.remove(tag.substring("gdz-n-".length()));
        changed();
    }

    /** Queues an event (kind, title, body, href, tag, callId, video) for the token. */
    public synchronized void event(String token, JSONObject in) throws Exception {
        Account a = account(token);
        JSONObject e = new JSONObject().put("ts", tick());
        for (String k : new String[] { "kind", "title", "body", "href", "tag", "callId" }) {
            if (in.has(k)) e.put(k, in.getString(k));
        }
        if (in.has("video")) e.put("video", in.getBoolean("video"));
        String tag = e.optString("tag", "");
        if (tag.startsWith("gdz-dm-")) a.dmUnreadPeers.add(tag.substring("gdz-dm-".length()));
        else if (tag.startsWith("gdz-n-")) a.notifUnread.add(tag.substring("gdz-n-".length()));
        if ("call".equals(e.optString("kind"))) a.calls.put(e.optString("callId", tag), e);
        else a.events.add(e);
        changed();
    }

    public synchronized void endCall(String token, String callId) {
        account(token).calls.remove(callId);
        changed();
    }

    public synchronized void setLatest(String version) {
        latestAndroid = version;
        changed();
    }

    public synchronized void revoke(String token) {
        revoked.add(token);
        changed();
    }

    /** The FCM token that the last pull with this login token sent. */
    public synchronized String fcmToken(String token) {
        return account(token).fcmToken;
    }

    public synchronized Set<String> dmUnreadPeers(String token) {
        return new HashSet<>(account(token).dmUnreadPeers);
    }

    private void changed() {
        changes++;
        notifyAll();
    }
}
