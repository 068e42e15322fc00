package ru.quavadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    static ActivityController<MainActivity> start(Intent it) {
        return Robolectric.buildActivity(MainActivity.class, it).setup();
    }

    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .setClassName("ru.quavadex.app", MainActivity.class.getName());
    }

    static ShadowWebView web(MainActivity a) {
        return shadowOf(a.getBridge().getWebView());
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void launcherLoadsSiteMakesChannelsAndAsksToNotify() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = start(app.getPackageManager().getLaunchIntentForPackage("ru.quavadex.app")).get();
        assertEquals(AppLinks.SITE, web(a).getLastLoadedUrl());
        assertNotNull(nm().getNotificationChannel(Notices.CHANNEL));
        assertNotNull(nm().getNotificationChannel(Notices.CHANNEL_CALL));
        assertNotNull(nm().getNotificationChannel(Notices.CHANNEL_BG));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void ownDomainLinkLoadsItsRoute() {
        MainActivity a = start(view("https://www.site.example/video/p-abc?x=1")).get();
        assertEquals("https://site.example/video/p-abc?x=1", web(a).getLastLoadedUrl());
        a.onNewIntent(view("quavadex://app/open?u=" + Uri.encode("https://site.example/#/post/p-1")));
        assertEquals("https://site.example/#/post/p-1", web(a).getLastLoadedUrl());
    }

    @Test
    public void musicLinkGoesToMusicAndClosesTheActivity() {
        String url = "https://site.example/track/t-1";
        MainActivity a = start(view(url)).get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("ru.quavadex.music", next.getPackage());
        assertEquals("quavadex://music/open?u=" + Uri.encode(url), next.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void notificationTapOpensItsRoute() throws Exception {
        Notices.show(app, "gdz-dm-5", "Аня", "Привет", "#/messages/5", 0);
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity a = start(tap).get();
        assertEquals(AppLinks.SITE + "#/messages/5", web(a).getLastLoadedUrl());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void acceptOnTheRingingNotificationReachesThePage() throws Exception {
        ActivityController<MainActivity> c = start(view("https://site.example/"));
        Notices.ring(app, "gdz-n-call-42", "Аня", "Звонит", "#/messages", 0);
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        PendingIntent accept = n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
        c.newIntent(shadowOf(accept).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        String js = web(c.get()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"type\":\"call\"") && js.contains("\"act\":\"accept\"")
            && js.contains("\"callId\":\"42\""));
        Field handled = PushService.class.getDeclaredField("callHandled");
        handled.setAccessible(true);
        assertTrue(((Set<String>) handled.get(null)).contains("42"));
        assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
    }

    @Test
    public void incomingCallReachesALivePage() {
        MainActivity a = start(view("https://site.example/")).get();
        MainActivity.pokeIncomingCall("7", "Аня", "Звонит", true, "gdz-n-call-7", true);
        shadowOf(Looper.getMainLooper()).idle();
        String js = web(a).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.dispatchEvent(new CustomEvent('gdz-native'")
            && js.contains("\"type\":\"incomingCall\"") && js.contains("\"callId\":\"7\"")
            && js.contains("\"video\":true"));
    }

    @Test
    public void rendererCrashBringsTheSiteBack() {
        ActivityController<MainActivity> c = start(view("https://site.example/video/p-abc"));
        WebView old = c.get().getBridge().getWebView();
        shadowOf(old).getWebViewClient().onRenderProcessGone(old, null);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity now = c.get();
        assertTrue(now.getBridge().getWebView() != old);
        assertEquals(AppLinks.SITE, web(now).getLastLoadedUrl());
    }
}
