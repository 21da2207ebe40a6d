/*
 * Starts the main activity as the app launches and checks the first screen. The app's application
 * class is in place, the main web view has the web app's root and the detail web view shows the
 * welcome asset. The welcome page then reports that it loaded with a 300 ms show time, and the
 * test waits until the detail view hides and is blanked.
 */
package com.alnolia.phone;

import static com.alnolia.phone.testing.AppTests.bridge;
import static com.alnolia.phone.testing.AppTests.idle;
import static com.alnolia.phone.testing.AppTests.lastUrl;
import static com.alnolia.phone.testing.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alnolia.phone.app.AppHolder;
import com.alnolia.phone.app.KankanPlayerApplication;
import com.alnolia.phone.jsinterface.WebViewBridge;
import com.alnolia.phone.testing.AppTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsThroughTheManifestAndLeavesTheWelcomeWhenItsTimerEnds() throws Exception {
        final MainActivity activity = AppTests.startMain();
        assertTrue(activity.getApplication() instanceof KankanPlayerApplication);
        assertTrue(AppHolder.ready);
        assertEquals("http://m.webapp.example/", lastUrl(activity.getMainWebView()));
        assertEquals("file:///android_asset/welcome/welcome.html", lastUrl(activity.getDetailWebView()));
        assertEquals(View.VISIBLE, activity.getDetailWebView().getVisibility());

        WebViewBridge page = bridge(activity.getDetailWebView(), "WebView");
        // The call the welcome page makes itself, sent through the detail view's WebView bridge;
        // the show time in the JSON is in milliseconds.
        page.CallAndroid("WelcomeLoadCompleted", "{\"welcomeShowTime\":300}");
        idle();
        // idle() runs the work the call posted, so the timer is seen running before its 300 ms are
        // up.
        assertTrue(activity.isWelcomeTimerRunning());
        waitFor(() -> activity.getDetailWebView().getVisibility() == View.INVISIBLE);
        assertEquals("about:blank", lastUrl(activity.getDetailWebView()));
    }
}
