package ru.quavadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import platform.PushApiServer;

/** The push jobs from their own starts, against the push API stand-in that quavadex.api names. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static PushApiServer server;
    @Rule public TestName name = new TestName();
    private Application app;
    private NotificationManager nm;
    private AlarmManager am;
    private String token;
    private ServiceController<PushService> service;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PushApiServer(URI.create(System.getProperty("quavadex.api")).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        nm = app.getSystemService(NotificationManager.class);
        am = app.getSystemService(AlarmManager.class);
        token = "tok-" + name.getMethodName();
        PushService.appVisible = false;
        // The device is online.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        // Ends this test's held long-polls.
        server.revoke(token);
    }

    private void login() {
        PushService.prefs(app).edit().putString("token", token).commit();
    }

    /** PushService as the app starts it: PushService.start, then the system runs that intent. */
    private PushService startService() {
        PushService.start(app);
        service = Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
        return service.get();
    }

    private void event(String kind, String tag, String title) throws Exception {
        JSONObject e = new JSONObject().put("kind", kind).put("tag", tag).put("title", title)
            .put("body", "текст").put("href", "#/x");
        if ("call".equals(kind)) e.put("callId", tag.replace("gdz-n-call-", ""));
        server.event(token, e);
    }

    private Notification shown(String tag) {
        return shadowOf(nm).getNotification(tag.hashCode());
    }

    private static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(ok.getAsBoolean());
    }

    @Test
    public void pullTurnsEventsIntoNotificationsAndStoresSince() throws Exception {
        login();
        event("dm", "gdz-dm-p1", "Аня");
        event("notice", "gdz-n-n1", "Заявка в друзья");
        event("site", "gdz-s-1", "Новое видео");
        startService();
        until(() -> shown("gdz-dm-p1") != null && shown("gdz-n-n1") != null && shown("gdz-s-1") != null);
        assertEquals("Аня", shown("gdz-dm-p1").extras.getString(Notification.EXTRA_TITLE));
        assertTrue(PushService.prefs(app).getLong("since", 0) != 0);
    }

    @Test
    public void laterUnreadListsClearShownNotifications() throws Exception {
        login();
        event("dm", "gdz-dm-p2", "Аня");
        event("notice", "gdz-n-n2", "Подарок");
        PushService.pullOnce(app);
        assertNotNull(shown("gdz-dm-p2"));
        TelecomManager tm = app.getSystemService(TelecomManager.class);
        shadowOf(tm).setConnectionService(Robolectric.setupService(CallConnectionService.class));
        Notices.ring(app, "gdz-n-call-c2", "Боря", "Звонит", "#/messages", 0);
        Connection call = shadowOf(tm).allowIncomingCall(shadowOf(tm).getLastIncomingCall());
        server.seen(token, "gdz-dm-p2");
        server.seen(token, "gdz-n-n2");
        event("site", "gdz-s-2", "Новость");
        PushService.pullOnce(app);
        assertNull(shown("gdz-dm-p2"));
        assertNull(shown("gdz-n-n2"));
        assertTrue(PushService.prefs(app).getStringSet("dmShown", null).isEmpty());
        // The ringing call went with them, and so did its ring.
        assertNull(shown("gdz-n-call-c2"));
        assertEquals(Connection.STATE_DISCONNECTED, call.getState());
    }

    @Test
    public void updateNoticeShowsOncePerVersion() throws Exception {
        login();
        try {
            server.setLatest("9.9");
            event("site", "gdz-s-3", "a");
            PushService.pullOnce(app);
            assertTrue(shown("gdz-update").extras.getString(Notification.EXTRA_TITLE).endsWith(" 9.9"));
            nm.cancel("gdz-update".hashCode());
            event("site", "gdz-s-4", "b");
            PushService.pullOnce(app);
            assertNull(shown("gdz-update"));
            server.setLatest("10.0");
            event("site", "gdz-s-5", "c");
            PushService.pullOnce(app);
            assertTrue(shown("gdz-update").extras.getString(Notification.EXTRA_TITLE).endsWith(" 10.0"));
        } finally {
            server.setLatest("");
        }
    }

    @Test
    public void revokedTokenStopsTheLoopAndTheWatch() throws Exception {
        login();
        PushService s = startService();
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        server.revoke(token);
        until(() -> !PushService.hasToken(app));
        until(() -> shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootStartsPushOnlyWhenLoggedIn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(am).getNextScheduledAlarm());
        login();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PushService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void watchAlarmPullsOnceWhenTheLoopIsStaleAndStopsOn401() throws Exception {
        login();
        event("dm", "gdz-dm-p6", "Аня");
        PushService.start(app);
        shadowOf(am).getNextScheduledAlarm().operation.send();
        until(() -> shown("gdz-dm-p6") != null);
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        server.revoke(token);
        shadowOf(am).getNextScheduledAlarm().operation.send();
        until(() -> !PushService.hasToken(app));
        until(() -> shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void dismissedDmReachesPushSeen() throws Exception {
        login();
        event("dm", "gdz-dm-p7", "Аня");
        PushService.pullOnce(app);
        shown("gdz-dm-p7").deleteIntent.send();
        until(() -> !server.dmUnreadPeers(token).contains("p7"));
        assertFalse(PushService.prefs(app).getStringSet("dmShown", null).contains("p7"));
    }

    @Test
    public void dismissedCallStopsTheRing() throws Exception {
        TelecomManager tm = app.getSystemService(TelecomManager.class);
        shadowOf(tm).setConnectionService(Robolectric.setupService(CallConnectionService.class));
        Notices.ring(app, "gdz-n-call-c8", "Аня", "Звонит", "#/messages", 0);
        Connection c = shadowOf(tm).allowIncomingCall(shadowOf(tm).getLastIncomingCall());
        assertEquals(Connection.STATE_RINGING, c.getState());
        // The system asks for the ringing screen and the same call comes again: it rings on, once.
        c.onShowIncomingCallUi();
        Notices.ring(app, "gdz-n-call-c8", "Аня", "Звонит", "#/messages", 0);
        assertEquals(Connection.STATE_RINGING, c.getState());
        assertEquals(1, shadowOf(tm).getAllIncomingCalls().size());
        shown("gdz-n-call-c8").deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Connection.STATE_DISCONNECTED, c.getState());
    }

    private static Intent fcm(String... extras) {
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("ru.quavadex.app");
        for (int k = 0; k + 1 < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    @Test
    public void fcmMessageShowsAndFcmCallRingsThroughTelecom() throws Exception {
        Robolectric.buildService(FcmService.class, fcm("kind", "site", "tag", "gdz-n-9", "title", "Новость"))
            .create().startCommand(0, 1);
        until(() -> shown("gdz-n-9") != null);

        TelecomManager tm = app.getSystemService(TelecomManager.class);
        shadowOf(tm).setConnectionService(Robolectric.setupService(CallConnectionService.class));
        Robolectric.buildService(FcmService.class, fcm("kind", "call", "callId", "c9", "title", "Аня"))
            .create().startCommand(0, 1);
        until(() -> !shadowOf(tm).getAllIncomingCalls().isEmpty());
        Connection c = shadowOf(tm).allowIncomingCall(shadowOf(tm).getLastIncomingCall());
        c.onAnswer();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("accept", open.getStringExtra(Notices.EXTRA_ACT));
        assertEquals("c9", open.getStringExtra(Notices.EXTRA_CALL_ID));
    }

    @Test
    public void newFcmTokenReachesTheServerWithTheNextPull() throws Exception {
        login();
        event("site", "gdz-s-10", "a");
        FcmService.refresh(app);
        until(() -> server.fcmToken(token).length() >= 32);
        assertEquals(FcmService.token(app), server.fcmToken(token));
    }

    @Test
    public void callReachesThePageWhileTheAppIsOnScreen() throws Exception {
        login();
        MainActivity a = MainActivityTest.start(MainActivityTest.view("https://site.example/")).get();
        event("call", "gdz-n-call-c11", "Аня");
        service = Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
        until(() -> String.valueOf(MainActivityTest.web(a).getLastEvaluatedJavascript())
            .contains("\"callId\":\"c11\""));
    }

    @Test
    public void hideRemovesTheStatusLineForGood() {
        login();
        PushService s = startService();
        Notification line = shadowOf(s).getLastForegroundNotification();
        Intent hide = shadowOf(line.actions[0].actionIntent).getSavedIntent();
        service.withIntent(hide).startCommand(0, 2);
        assertTrue(shadowOf(s).isForegroundStopped());
        service.withIntent(new Intent(app, PushService.class)).startCommand(0, 3);
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void versionsCompareAsNumbers() {
        assertTrue(PushService.newer("1.10", "1.9"));
        assertFalse(PushService.newer("1.2", "1.2.0"));
        assertTrue(PushService.newer("0.1", null));
        assertTrue(PushService.newer("1.0-beta3", "1.0-beta2"));
        assertFalse(PushService.newer("1.x", "1"));
        assertFalse(PushService.newer("99999999999", "1"));
    }

    @Test
    public void callIdComesFromTheFieldOrTheTag() throws Exception {
        Method m = PushService.class.getDeclaredMethod("callIdOfEvent", JSONObject.class);
        m.setAccessible(true);
        assertEquals("abc", m.invoke(null, new JSONObject("{\"callId\":\" abc \",\"tag\":\"gdz-call-x\"}")));
        assertEquals("x", m.invoke(null, new JSONObject("{\"tag\":\"gdz-call-x\"}")));
        assertEquals("y", m.invoke(null, new JSONObject("{\"tag\":\"gdz-n-call-y\"}")));
        assertEquals("", m.invoke(null, new JSONObject("{\"tag\":\"gdz-dm-1\"}")));
        assertEquals("", m.invoke(null, (Object) null));
    }
}
