/*
 * Robolectric smoke test: it resolves the package's launch intent, drives MainActivity through
 * startup with it, and prints that intent and the URL its bridge WebView last loaded, asserting
 * nothing.
 */
package ru.quavadex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** README's start: the launcher intent starts MainActivity, which prints what its WebView loaded. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("ru.quavadex.app");
        // setup() runs create, start, resume and visible, so the bridge and its WebView exist
        // before get() returns.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("MainActivity started by " + launch);
        // The shadow records the last loadUrl call, so this prints null if nothing was loaded.
        System.out.println("WebView loaded: " + shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
    }
}
