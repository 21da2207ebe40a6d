/*
 * Drives MainActivity in Robolectric through the JavaScript bridges its pages use, the clients set
 * on its web views and the intents and broadcasts it receives, then checks what each web view
 * loads and shows. The helpers build on one another: call reaches a named bridge on the detail web
 * view, skipWelcome ends the welcome page, and started gives an activity past InitCompleted and
 * the welcome, which most tests begin from. Bridge calls answer with JSON strings, and page
 * callbacks show up as javascript: URLs that lastUrl reads back.
 */
package com.alnolia.phone;

import static com.alnolia.phone.testing.AppTests.bridge;
import static com.alnolia.phone.testing.AppTests.idle;
import static com.alnolia.phone.testing.AppTests.idleFor;
import static com.alnolia.phone.testing.AppTests.lastUrl;
import static com.alnolia.phone.testing.AppTests.setNetwork;
import static com.alnolia.phone.testing.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alnolia.kkp.R;
import com.alnolia.phone.jsinterface.SystemBridge;
import com.alnolia.phone.jsinterface.WebViewBridge;
import com.alnolia.phone.testing.AppTests;
import com.alnolia.phone.util.AppPreferences;
import com.alnolia.phone.util.SettingDialog;
import com.alnolia.phone.widget.SwipeRefreshLayout;
import com.cyvolio.kankan.yiplayer.MediaController.YiPlayMode;
import com.cyvolio.kankan.yiplayer.YiPlayerFragment;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Picks the cast from the bridge name: "WebView" gives WebViewBridge, and any other name, such
     * as "AppSystem", is taken as SystemBridge. The call's JSON answer is returned unchanged.
     */
    private static String call(MainActivity activity, String bridge, String method, String json) {
        if ("WebView".equals(bridge)) {
            return ((WebViewBridge) bridge(activity.getDetailWebView(), bridge)).CallAndroid(method, json);
        }
        return ((SystemBridge) bridge(activity.getDetailWebView(), bridge)).CallAndroid(method, json);
    }

    /** The welcome page asks to be skipped; it slides away. */
    private static void skipWelcome(final MainActivity activity) throws Exception {
        call(activity, "WebView", "SkipWelcomePage", "{}");
        waitFor(() -> activity.getDetailWebView().getVisibility() == View.INVISIBLE);
    }

    /** Started, welcome gone, main page told the app it is ready. */
    private static MainActivity started(Intent intent) throws Exception {
        MainActivity activity = AppTests.startMain(intent);
        // InitCompleted comes before the welcome is skipped, so anything that waits on both runs
        // as soon as the welcome is gone.
        call(activity, "WebView", "InitCompleted", "{}");
        skipWelcome(activity);
        return activity;
    }

    /**
     * The user drags the page down and lets go. Robolectric runs the spinner's animation without
     * drawing it, so the view's own onAnimationEnd, which starts the refresh, is called here.
     * Returns the clock time the refresh started (the spinner's endless frames move the clock on).
     */
    private static long pull(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        // All events share one time t, so they form one gesture: a press near the top, moves 40 px
        // apart from y=30 to y=870, and a release at y=900.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 900; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
        // A second of clock time lets the spinner settle; the clock reading taken after it is the
        // point the 20 s timeout check measures from.
        idleFor(1000);
        long refreshed = SystemClock.uptimeMillis();
        if (layout.isRefreshing()) {
            // onAnimationEnd is protected on View, so it is found and made callable by reflection;
            // it is invoked on child 1 of the layout.
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(layout.getChildAt(1)); // the spinner
            idleFor(100);
        }
        return refreshed;
    }

    @Test
    public void welcomeCanBeSkippedOnlyWhileItsTimerRunsAndTheMainPageHasLoaded() throws Exception {
        MainActivity activity = AppTests.startMain();
        // The answer when skipping is refused: code 0 means the call itself worked, and canSkip 0
        // means the welcome must stay.
        String no = "{\"code\":0,\"data\":{\"canSkip\":0}}";
        assertEquals(no, call(activity, "WebView", "CanSkipWelcome", "{}"));
        // A 60 s show time keeps the timer running for the whole test, so the skip below ends it
        // early.
        call(activity, "WebView", "WelcomeLoadCompleted", "{\"welcomeShowTime\":60000}");
        idle();
        assertTrue(activity.isWelcomeTimerRunning());
        assertEquals(no, call(activity, "WebView", "CanSkipWelcome", "{}"));
        // Reporting 60% progress for the main page is enough for canSkip to turn 1 while the timer
        // runs.
        shadowOf(activity.getMainWebView()).getWebChromeClient().onProgressChanged(activity.getMainWebView(), 60);
        assertEquals("{\"code\":0,\"data\":{\"canSkip\":1}}", call(activity, "WebView", "CanSkipWelcome", "{}"));

        skipWelcome(activity);
        assertFalse(activity.isWelcomeTimerRunning());
        assertEquals("about:blank", lastUrl(activity.getDetailWebView()));
    }

    @Test
    public void viewIntentCallsTheNamedFunctionOnceWelcomeEndedAndInitCompleted() throws Exception {
        // The link names the web view (wvid=1, the main one) and a function to call (cb); it is
        // held back after InitCompleted and only run once the welcome is skipped.
        MainActivity activity = AppTests.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("kkp://open?wvid=1&cb=openIt")));
        call(activity, "WebView", "InitCompleted", "{}");
        idle();
        assertFalse(lastUrl(activity.getMainWebView()).startsWith("javascript:"));
        skipWelcome(activity);
        assertEquals("javascript:openIt()", lastUrl(activity.getMainWebView()));

        // a link that is no plain function name is not run
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kkp://open?wvid=2&cb=alert(1)")));
        idle();
        // wvid=2 aims at the detail view, still blank from the skipped welcome, so the rejected
        // call left no trace; the next link shows that a dotted name is accepted.
        assertEquals("about:blank", lastUrl(activity.getDetailWebView()));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kkp://open?wvid=2&cb=app.show")));
        idle();
        assertEquals("javascript:app.show()", lastUrl(activity.getDetailWebView()));
    }

    @Test
    public void pushIntentCallsThePageCallbackAtStartAndWhileRunning() throws Exception {
        // The push extras name the target web view, the callback and the message id; the same
        // Intent object is changed and sent again below, so each putExtra replaces the earlier
        // value.
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("frompush", true).putExtra("webviewid", 1)
                .putExtra("callback", "onPush").putExtra("id", 7).putExtra("title", "t").putExtra("content", "c");
        MainActivity activity = AppTests.startMain(push);
        // Starting from a push stores state 1 under a key built from the message id, here
        // jpush_msg_state_7.
        assertEquals(1, AppPreferences.getInstance().getInt("jpush_msg_state_7"));
        call(activity, "WebView", "InitCompleted", "{}");
        skipWelcome(activity);
        assertEquals("javascript:onPush()", lastUrl(activity.getMainWebView()));

        // While the activity runs, a new push is acted on at once, with no InitCompleted or
        // welcome wait.
        activity.onNewIntent(push.putExtra("webviewid", 2).putExtra("callback", "onPush2"));
        idle();
        assertEquals("javascript:onPush2()", lastUrl(activity.getDetailWebView()));

        // as with a link, a callback that is no plain function name is not run
        activity.onNewIntent(push.putExtra("webviewid", 1).putExtra("callback", "onPush(7)"));
        idle();
        // The main view still shows the earlier onPush call, so the new callback was not loaded.
        assertEquals("javascript:onPush()", lastUrl(activity.getMainWebView()));
    }

    @Test
    public void linksToOtherSitesOpenInTheBrowserAndTheWebAppsOwnStay() throws Exception {
        MainActivity activity = started(new Intent(Intent.ACTION_MAIN));
        // Both web views must follow the same rule, so each gets the same checks.
        for (WebView wv : new WebView[]{activity.getMainWebView(), activity.getDetailWebView()}) {
            WebViewClient client = shadowOf(wv).getWebViewClient();
            String before = lastUrl(wv);
            // true means the client took the link over: the web view loads nothing and a VIEW
            // intent for the browser is started instead.
            assertTrue(client.shouldOverrideUrlLoading(wv, "https://news.example/a?b=1"));
            assertEquals(before, lastUrl(wv));
            // getNextStartedActivity removes the intent it returns, so the null check below sees
            // only what the second link started.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://news.example/a?b=1", opened.getDataString());

            // A link on the web app's own host is also taken over, but it is loaded into the same
            // web view.
            assertTrue(client.shouldOverrideUrlLoading(wv, "http://m.webapp.example/movie/7"));
            assertEquals("http://m.webapp.example/movie/7", lastUrl(wv));
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void pullToRefreshReloadsOrCallsThePageAndTimesOutAfter20s() throws Exception {
        MainActivity activity = started(new Intent(Intent.ACTION_MAIN));
        SwipeRefreshLayout layout = activity.getRefreshLayout();
        TextView tip = activity.findViewById(R.id.tv_pull_down_refresh);
        pull(layout);
        assertFalse("refresh is off until the page enables it", layout.isRefreshing());

        // The page turns refresh on through the AppSystem bridge; with no OnRefresh listener yet,
        // a refresh reloads the main web view.
        call(activity, "AppSystem", "EnableRefresh", "{\"enable\":1}");
        long refreshed = pull(layout);
        assertTrue(layout.isRefreshing());
        assertEquals(1, shadowOf(activity.getMainWebView()).getReloadInvocations());
        assertEquals(activity.getString(R.string.swipe_refreshing_tip), tip.getText().toString());
        // Nothing ends this refresh, so the clock moves on in 100 ms steps until the layout stops;
        // the check below expects at least 20 s to have passed.
        while (layout.isRefreshing()) {
            idleFor(100);
        }
        assertTrue(SystemClock.uptimeMillis() - refreshed >= 20000);
        assertEquals(activity.getString(R.string.swipe_refresh_failed_tip), tip.getText().toString());

        // With an OnRefresh listener, a pull calls the page's function in the named web view
        // instead of reloading, so the reload count stays at 1.
        call(activity, "AppSystem", "SetListener",
                "{\"listenertype\":\"OnRefresh\",\"webview\":\"MainWebView\",\"callback\":\"pageRefresh\"}");
        pull(layout);
        assertEquals("javascript:pageRefresh()", lastUrl(activity.getMainWebView()));
        assertEquals(1, shadowOf(activity.getMainWebView()).getReloadInvocations());
        // The main page finishing its load ends the refresh and shows the success tip.
        shadowOf(activity.getMainWebView()).getWebViewClient()
                .onPageFinished(activity.getMainWebView(), "http://m.webapp.example/");
        assertFalse(layout.isRefreshing());
        assertEquals(activity.getString(R.string.swipe_refresh_success_tip), tip.getText().toString());
    }

    @Test
    public void backTurnsThePlayerPortraitThenCallsThePageThenNeedsTwoPresses() throws Exception {
        MainActivity activity = started(new Intent(Intent.ACTION_MAIN));
        YiPlayerFragment player = (YiPlayerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fl_fragment_container);
        // A player in landscape takes the first back press and returns to portrait, and the
        // activity's orientation is set to match.
        player.setPlayModeIfChanged(YiPlayMode.LANDSCAPE);
        activity.onBackPressed();
        assertEquals(YiPlayMode.PORTRAIT, player.getPlayMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Once the page takes over back (takeover 1), a press calls its callback in web view 2,
        // the detail one; takeover 0 hands back handling to the activity.
        call(activity, "AppSystem", "TakeOverBackOperate", "{\"takeover\":1,\"webviewid\":2,\"callback\":\"pageBack\"}");
        activity.onBackPressed();
        assertEquals("javascript:pageBack()", lastUrl(activity.getDetailWebView()));
        call(activity, "AppSystem", "TakeOverBackOperate", "{\"takeover\":0}");

        // a page over the main one: back shows the main page again
        call(activity, "WebView", "SetVisible", "{\"webviewid\":1,\"visible\":0}");
        call(activity, "WebView", "SetVisible", "{\"webviewid\":2,\"visible\":1}");
        idle();
        // With the detail view over the main one, the press hides the detail view (GONE) and shows
        // the main one, with no toast.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.getMainWebView().getVisibility());
        assertEquals(View.GONE, activity.getDetailWebView().getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        // With nothing left to go back from, the first press only shows the exit prompt as a
        // toast, and the second sends the task to the back and clears the bridge's init flag.
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(WebViewBridge.getInstance().isInitCompleted());
    }

    @Test
    public void networkChangesReachThePageAndLosingItShowsTheDialog() throws Exception {
        MainActivity activity = started(new Intent(Intent.ACTION_MAIN));
        // The listener names one JavaScript function per network state, each called in web view 1;
        // registering answers code 0 with empty data.
        assertEquals("{\"code\":0,\"data\":{}}", call(activity, "AppSystem", "SetListener",
                "{\"listenertype\":\"OnNetworkChange\","
                + "\"webviewId\":1,\"noNetwork\":\"nn\",\"mobile\":\"mm\",\"wifi\":\"ww\"}"));
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // Each change is applied with setNetwork and then announced by a CONNECTIVITY_ACTION
        // broadcast sent from the application context.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        idle();
        assertEquals("javascript:mm()", lastUrl(activity.getMainWebView()));
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        idle();
        assertEquals("javascript:ww()", lastUrl(activity.getMainWebView()));

        // Loss is not reported at once: right after it, the page still has the Wi-Fi call, and
        // only after 2 s more does nn run and the no-network SettingDialog show.
        setNetwork(-1, 0);
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        idle();
        assertEquals("javascript:ww()", lastUrl(activity.getMainWebView()));
        idleFor(2000);
        assertEquals("javascript:nn()", lastUrl(activity.getMainWebView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SettingDialog && dialog.isShowing());
        assertEquals(activity.getString(R.string.main_no_network_tip_title),
                ((TextView) dialog.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void pageVideoTakesTheScreenAndGivesItBack() throws Exception {
        MainActivity activity = started(new Intent(Intent.ACTION_MAIN));
        WebChromeClient chrome = shadowOf(activity.getMainWebView()).getWebChromeClient();
        View video = new View(activity);
        // A one-element array lets the lambda record that the callback ran, since lambdas may only
        // capture effectively final locals.
        final boolean[] hidden = {false};
        // The page's video asks for full screen: it goes into the fl_fullscreen container while
        // the refresh layout hides, the screen turns landscape and the window gets
        // FLAG_FULLSCREEN.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        View screen = activity.findViewById(R.id.fl_fullscreen);
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertSame(screen, video.getParent());
        assertEquals(View.INVISIBLE, activity.getRefreshLayout().getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Masking the flags keeps only FLAG_FULLSCREEN, so other window flags don't affect the
        // check.
        assertEquals(fullscreen, activity.getWindow().getAttributes().flags & fullscreen);

        // Hiding undoes each of those steps, calls the callback given to onShowCustomView and
        // removes the video from its parent.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, screen.getVisibility());
        assertEquals(null, video.getParent());
        assertEquals(View.VISIBLE, activity.getRefreshLayout().getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & fullscreen);
    }
}
