package ru.quavadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** The page's bridge, window.GdzApp, called as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private static final Uri SSO = Uri.parse("content://ru.quavadex.app.sso/login");
    private Application app;
    private MainActivity a;
    private MainActivity.Page page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void open() {
        a = MainActivityTest.start(MainActivityTest.view("https://site.example/")).get();
        page = (MainActivity.Page) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("GdzApp");
    }

    private String lastEvent() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    /** A family app installed with this app's signature, or another one. */
    private void install(String pkg, int uid, String sign) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.uid = uid;
        p.signatures = new Signature[] { new Signature(sign) };
        shadowOf(app.getPackageManager()).installPackage(p);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new Signature[] { new Signature("cafe") };
    }

    @Test
    public void loginStartsPushAndLogoutStopsIt() {
        open();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        page.login("tok-1");
        assertEquals("tok-1", PushService.prefs(app).getString("token", ""));
        assertEquals(PushService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(am).getNextScheduledAlarm() != null);
        page.login("");
        assertFalse(PushService.hasToken(app));
        assertEquals(PushService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertTrue(page.deviceId().matches("android-[0-9a-f]{24}"));
    }

    @Test
    public void callMicHoldsTheServiceDuringACall() {
        open();
        page.callMic(true);
        Intent on = shadowOf(app).getNextStartedService();
        assertTrue(on.getBooleanExtra("callMic", false));
        ServiceController<PushService> s = Robolectric.buildService(PushService.class, on).create().startCommand(0, 1);
        assertFalse(shadowOf(s.get()).isStoppedBySelf());
        page.callMic(false);
        s.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        s.destroy();
    }

    @Test
    public void savedLoginReachesAPeerThroughTheProvider() {
        open();
        page.ssoSave("ann.k", "pw_12", "Аня");
        install("ru.quavadex.music", 10123, "cafe");
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, "ru.quavadex.music");
        ShadowBinder.setCallingUid(10123);
        try (Cursor c = app.getContentResolver().query(SSO, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ann.k", c.getString(0));
            assertEquals("pw_12", c.getString(1));
            assertEquals("Аня", c.getString(2));
        }
    }

    @Test
    public void ssoLinkCodeIsGivenOnce() throws Exception {
        open();
        String code = "abcdefghijklmnopqrstuvwxyz_0";
        a.onNewIntent(MainActivityTest.view("quavadex://app/sso?code=" + code + "&to=%23/music"));
        JSONObject first = new JSONObject(page.ssoAsk());
        assertEquals("dzyak", first.getString("app"));
        assertEquals(code, first.getString("code"));
        assertEquals("#/music", first.getString("to"));
        JSONObject second = new JSONObject(page.ssoAsk());
        assertEquals("", second.getString("code"));
        assertEquals("", second.getString("to"));
    }

    @Test
    public void ssoRulesCheckFormatsAndClear() throws Exception {
        open();
        page.ssoSave("ann.k", "pw_12", "Аня");
        page.ssoSave("ann k", "pw_99", "");
        page.ssoSave("bob", "p", "");
        page.ssoSave("bob", "pw!99", "");
        try (Cursor c = app.getContentResolver().query(SSO, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ann.k", c.getString(0));
        }
        page.ssoSave("ann.k", "", "Аня");
        try (Cursor c = app.getContentResolver().query(SSO, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        a.onNewIntent(MainActivityTest.view("quavadex://app/sso?code=short&to=%23/x"));
        assertEquals("", new JSONObject(page.ssoAsk()).getString("code"));
        a.onNewIntent(MainActivityTest.view("quavadex://app/sso?code=abcdefghijklmnopqrstuvwx&to=https://x.example/"));
        JSONObject o = new JSONObject(page.ssoAsk());
        assertEquals("abcdefghijklmnopqrstuvwx", o.getString("code"));
        assertEquals("", o.getString("to"));
    }

    @Test
    public void ssoAskListsSameSignaturePeersOnly() throws Exception {
        open();
        install("ru.quavadex.music", 10123, "cafe");
        install("ru.quavadex.games", 10124, "beef");
        Robolectric.buildContentProvider(GranaSso.Provider.class).create("ru.quavadex.music.sso");
        Robolectric.buildContentProvider(GranaSso.Provider.class).create("ru.quavadex.games.sso");
        page.ssoSave("ann.k", "pw_12", "Аня");
        JSONArray peers = new JSONObject(page.ssoAsk()).getJSONArray("peers");
        assertEquals(1, peers.length());
        assertEquals("music", peers.getJSONObject(0).getString("app"));
        assertEquals("ann.k", peers.getJSONObject(0).getString("login"));
    }

    @Test
    public void openAppAndBrowseLeaveForTheRightApp() {
        open();
        String url = "https://site.example/track/t1";
        assertTrue(page.openApp("music", url));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("ru.quavadex.music", next.getPackage());
        assertEquals("quavadex://music/open?u=" + Uri.encode(url), next.getDataString());
        assertFalse(page.openApp("nope", url));

        Intent q = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(q, resolve("ru.quavadex.music"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(q, resolve("org.browser"));
        page.browse(url);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals("org.browser", next.getPackage());
        assertEquals(url, next.getDataString());
    }

    private static ResolveInfo resolve(String pkg) {
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = pkg;
        r.activityInfo.name = pkg + ".Main";
        return r;
    }

    @Test
    public void voiceReportsPlayEndAndFail() {
        open();
        String url = "https://site.example/voice/1.ogg";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url), null),
            new ShadowMediaPlayer.MediaInfo(1000, 0));
        page.play(url, 0, 1.5f);
        assertTrue(lastEvent().contains("\"state\":\"play\""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(lastEvent().contains("\"state\":\"end\""));
        page.play("https://site.example/voice/missing.ogg", 0, 1f);
        assertTrue(lastEvent().contains("\"state\":\"fail\""));
    }

    @Test
    public void proximityReachesThePageAfterTheFirstFar() {
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(prox).setMaximumRange(5f);
        shadowOf(sm).addSensor(prox);
        open();
        assertTrue(page.hasSensor());
        page.watch(true);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, new float[] { 0f }).build());
        assertFalse(String.valueOf(lastEvent()).contains("near"));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, new float[] { 5f }).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, new float[] { 0f }).build());
        assertTrue(lastEvent().contains("\"type\":\"near\",\"near\":true"));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, new float[] { 5f }).build());
        assertTrue(lastEvent().contains("\"near\":false"));
    }
}
