package ru.quavadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLinksTest {
    private static String route(String url) {
        return AppLinks.route(Uri.parse(url));
    }

    @Test
    public void routeMapsOwnAddressesOnly() {
        assertNull(route("http://site.example/video/p-1"));
        assertNull(route("https://evil.site.example/video/p-1"));
        assertEquals("", route("https://site.example/index.html"));
        assertEquals("#/chat/5", route("https://site.example/#/chat/5"));
        assertEquals("#/messages", route("https://site.example/?app=messenger"));
        assertEquals("#/post/p-abc", route("https://site.example/video/p-abc/"));
        assertEquals("#/game/g1a", route("https://site.example/game/g1a"));
        assertEquals("#/music?track=t.1", route("https://site.example/track/t.1"));
        assertEquals("#/shorts?v=abc-123", route("https://site.example/skop/abc-123"));
        assertEquals("#/m/abcdefgh", route("https://site.example/m/abcdefgh"));
        assertNull(route("https://site.example/m/short"));
        assertEquals("", route("https://site.example/articles"));
        assertEquals("#/djs", route("https://site.example/dj/"));
        assertEquals("#/apps", route("https://site.example/download"));
        assertNull(route("https://site.example/about"));
    }

    @Test
    public void zoneFindsTheOwningApp() {
        assertEquals("dzyak", AppLinks.zone(null));
        assertEquals("games", AppLinks.zone("#/game/g1"));
        assertEquals("dzyak", AppLinks.zone("#/gamesx"));
        assertEquals("music", AppLinks.zone("#/music?track=1"));
        assertEquals("messenger", AppLinks.zone("#/chats"));
        assertEquals("dzyak", AppLinks.zone("#/channel/x"));
        assertEquals("skop", AppLinks.zone("#/skop?v=abcdef"));
    }

    @Test
    public void takeLoadsOwnLinksAndIgnoresOthers() {
        MainActivity a = MainActivityTest.start(MainActivityTest.view("https://site.example/")).get();
        assertNull(AppLinks.take(a, new Intent(Intent.ACTION_SEND, Uri.parse("https://site.example/a")), "F", true));
        assertNull(AppLinks.take(a, MainActivityTest.view("https://other.example/a"), "F", true));
        assertNull(AppLinks.take(a, MainActivityTest.view("quavadex://app/open"), "F", true));
        Intent unknown = MainActivityTest.view("https://www.site.example/about?q=1#top");
        assertEquals("https://site.example/about?q=1#top", AppLinks.take(a, unknown, "F", true));
        assertNull(unknown.getData());
        assertEquals("F", AppLinks.take(a, MainActivityTest.view("https://site.example/"), "F", true));
        assertEquals("F#/post/p-1", AppLinks.take(a,
            MainActivityTest.view("quavadex://app/open?u=" + Uri.encode("https://site.example/#/post/p-1")), "F", true));
        assertFalse(a.isFinishing());
    }

    @Test
    public void pageNavigationIntoAnotherAppIsHandedOff() {
        MainActivity a = MainActivityTest.start(MainActivityTest.view("https://site.example/")).get();
        WebView w = a.getBridge().getWebView();
        String url = "https://site.example/game/g7";
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, request(url)));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ru.quavadex.games", next.getPackage());
        assertEquals("quavadex://games/open?u=" + Uri.encode(url), next.getDataString());
        assertFalse(shadowOf(w).getWebViewClient()
            .shouldOverrideUrlLoading(w, request("https://site.example/video/p-1")));
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
