/*
 * Calls the AppSystem bridge that MainActivity registers on its main web view and checks its
 * answers and side effects. The areas covered are network type, location, version, back-key
 * takeover, pull-to-refresh, network-change callbacks, cache size and clearing, push, the
 * downloadable welcome page, the clipboard and logging. Synchronous answers are compared as exact
 * JSON strings, and callbacks are read as the last URL the main or detail web view loaded.
 * Robolectric shadows supply the network, location and storage state, and the looper is advanced
 * with idle or idleFor before the app's posted work is checked.
 */
package com.alnolia.phone.jsinterface;

import static com.alnolia.phone.testing.AppTests.bridge;
import static com.alnolia.phone.testing.AppTests.idle;
import static com.alnolia.phone.testing.AppTests.idleFor;
import static com.alnolia.phone.testing.AppTests.lastUrl;
import static com.alnolia.phone.testing.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.testing.AppTests;
import com.alnolia.phone.testing.LocalServer;
import com.alnolia.phone.util.LocationUtil;
import com.alnolia.phone.welcome.WelcomePageLoader;
import com.alnolia.phone.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.jpush.android.api.JPushInterface;

/** AppSystem, called as the page calls it through the object MainActivity registered. */
@RunWith(RobolectricTestRunner.class)
public class SystemBridgeTest {
    /**
     * The success answer with an empty data object; several methods also give it when they have
     * nothing to report.
     */
    private static final String OK = "{\"code\":0,\"data\":{}}";

    private MainActivity activity;
    private SystemBridge sys;

    @Before
    public void start() {
        activity = AppTests.startMain();
        sys = bridge(activity.getMainWebView(), "AppSystem");
    }

    @After
    public void logOn() {
        // The logger's enabled state outlives a test, so it is switched back on after each one;
        // enableLogZeroSilencesTheLogger turns it off.
        com.alnolia.phone.log.Logger.setEnabled(true, Log.VERBOSE);
    }

    private String call(String method, String params) {
        return sys.CallAndroid(method, params);
    }

    @Test
    public void emptyMethodOrParamsAnswerUndefined() {
        // An empty method name or empty params text answers undefined, while a well-formed call to
        // an unknown method answers null.
        assertEquals("undefined", call("", "{}"));
        assertEquals("undefined", call("GetVersion", ""));
        assertEquals("null", call("NoSuchMethod", "{}"));
    }

    @Test
    public void getConnectionTypeFollowsTheActiveNetwork() {
        // The test environment starts on wifi. Mobile LTE is reported as 4g, and no active network
        // gives an empty data object.
        assertEquals("{\"code\":0,\"data\":{\"connectiontype\":\"wifi\"}}", call("GetConnectionType", "{}"));
        AppTests.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("{\"code\":0,\"data\":{\"connectiontype\":\"4g\"}}", call("GetConnectionType", "{}"));
        AppTests.setNetwork(-1, 0);
        assertEquals(OK, call("GetConnectionType", "{}"));
    }

    @Test
    public void getUserLocationAnswersTheLastKnownFix() throws Exception {
        Field cached = LocationUtil.class.getDeclaredField("locationManager");
        cached.setAccessible(true);
        cached.set(null, null); // a manager of an earlier test's application
        // With no last known fix, the answer is the empty-data success.
        assertEquals(OK, call("GetUserLocation", "{}"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.5);
        fix.setLongitude(121.25);
        fix.setAccuracy(8);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The answer lists the accuracy, longitude and latitude of the GPS provider's last known
        // fix.
        assertEquals("{\"code\":0,\"data\":{\"accuracy\":8,\"longitude\":121.25,\"latitude\":31.5}}",
                call("GetUserLocation", "{}"));
    }

    @Test
    public void getVersionAndCodeComeFromTheManifest() {
        // Both values are read from the app's manifest as built for tests.
        assertEquals("{\"code\":0,\"data\":{\"version\":\"1.0.0\"}}", call("GetVersion", "{}"));
        assertEquals("{\"code\":0,\"data\":{\"versionCode\":1}}", call("GetVersionCode", "{}"));
    }

    @Test
    public void takeOverBackOperateSendsBackToThePage() {
        // A callback that is not a plain name is refused with undefined.
        assertEquals("undefined", call("TakeOverBackOperate", "{\"takeover\":1,\"webviewid\":1,\"callback\":\"alert(1)\"}"));
        assertEquals(OK, call("TakeOverBackOperate", "{\"takeover\":1,\"webviewid\":1,\"callback\":\"app.onBack\"}"));
        // With back taken over, the back key runs the callback in the main web view and leaves the
        // activity running.
        activity.onBackPressed();
        assertEquals("javascript:app.onBack()", lastUrl(activity.getMainWebView()));
        assertFalse(activity.isFinishing());
    }

    /**
     * A finger pulling the page down well past the trigger distance, as the user does. Robolectric
     * steps the spinner's animation but never calls the view's onAnimationEnd, where the layout
     * calls its refresh listener: that call is made here.
     */
    private void pull() throws Exception {
        SwipeRefreshLayout layout = activity.getRefreshLayout();
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Sixteen moves, from y 60 to 960 in steps of 60, each stamped y milliseconds after the
        // down event; the up event ends at y 1000.
        for (int y = 60; y <= 1000; y += 60) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
        // A second of looper time lets the spinner's animation run to its end before the listener
        // call below.
        idleFor(1000);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ImageView) {
                end.invoke(layout.getChildAt(i));
            }
        }
        idle();
    }

    @Test
    public void onRefreshListenerIsCalledByAPull() throws Exception {
        assertEquals(OK, call("EnableRefresh", "{\"enable\":1}"));
        assertEquals(OK, call("SetListener", "{\"listenertype\":\"OnRefresh\",\"webview\":\"MainWebView\",\"callback\":\"app.onRefresh\"}"));
        pull();
        // The layout is refreshing, and the page's callback was run.
        assertTrue(activity.getRefreshLayout().isRefreshing());
        assertEquals("javascript:app.onRefresh()", lastUrl(activity.getMainWebView()));
    }

    @Test
    public void enableRefreshZeroStopsThePull() throws Exception {
        call("EnableRefresh", "{\"enable\":1}");
        // Refresh is turned off after being on, and a pull then starts no refresh.
        assertEquals(OK, call("EnableRefresh", "{\"enable\":0}"));
        pull();
        assertFalse(activity.getRefreshLayout().isRefreshing());
    }

    @Test
    public void resetRefreshViewEndsAShowingRefresh() {
        activity.getRefreshLayout().setRefreshing(true);
        assertEquals(OK, call("ResetRefreshView", "{}"));
        // A second reset answers OK as well.
        assertEquals(OK, call("ResetRefreshView", "{}"));
        idle();
        assertFalse(activity.getRefreshLayout().isRefreshing());
    }

    @Test
    public void onNetworkChangeCallsTheCallbackOfEachNetwork() {
        WebViewBridge page = bridge(activity.getMainWebView(), "WebView");
        // The page reports its initialisation first, and the listener is set only after that.
        page.CallAndroid("InitCompleted", "{}");
        assertEquals(OK, call("SetListener", "{\"listenertype\":\"OnNetworkChange\",\"webviewId\":1,"
                + "\"noNetwork\":\"net.none\",\"mobile\":\"net.mobile\",\"wifi\":\"net.wifi\"}"));
        // The same broadcast is sent after each network change; the callback chosen follows the
        // network that is active at that moment.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.sendBroadcast(change);
        idle();
        assertEquals("javascript:net.wifi()", lastUrl(activity.getMainWebView()));
        AppTests.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        activity.sendBroadcast(change);
        idle();
        assertEquals("javascript:net.mobile()", lastUrl(activity.getMainWebView()));
        AppTests.setNetwork(-1, 0);
        activity.sendBroadcast(change);
        // The no-network callback is only seen after 2000 ms of looper time, while the other two
        // appear after a plain idle.
        idleFor(2000);
        assertEquals("javascript:net.none()", lastUrl(activity.getMainWebView()));
    }

    private static void write(File file, int bytes) throws Exception {
        // Creates any missing folders, then writes the given number of zero bytes.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void getCacheSizeAndClearCacheCoverTheCacheFolders() throws Exception {
        // External storage is mounted so that the external cache and files folders exist.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File cache = activity.getCacheDir();
        File downloads = new File(activity.getExternalFilesDir(null), "downloads");
        write(new File(cache, "web/page.bin"), 1024);
        write(new File(activity.getExternalCacheDir(), "img.bin"), 1024);
        write(new File(downloads, "movie.bin"), 1024);
        write(new File(activity.getExternalFilesDir(null), "keep.bin"), 1024);
        // Three of the four 1,024-byte files lie in cache folders: the cache dir, the external
        // cache dir and downloads. So 3,072 bytes is reported as 3.00KB, and keep.bin under the
        // external files folder is not counted.
        assertEquals("{\"code\":0,\"data\":{\"cacheSize\":\"3.00KB\"}}", call("GetCacheSize", "{}"));
        assertEquals(OK, call("ClearCache", "{}"));
        // After clearing, the size is 0.0Byte. The cache and downloads folders themselves remain,
        // and keep.bin is untouched.
        assertEquals("{\"code\":0,\"data\":{\"cacheSize\":\"0.0Byte\"}}", call("GetCacheSize", "{}"));
        assertTrue(cache.isDirectory() && downloads.isDirectory());
        assertTrue(new File(activity.getExternalFilesDir(null), "keep.bin").exists());
    }

    @Test
    public void enablePushStopsAndResumesPush() {
        assertEquals(OK, call("EnablePush", "{\"enable\":0}"));
        // EnablePush 0 stops the push service and 1 resumes it, as JPushInterface.isPushStopped
        // reports.
        assertTrue(JPushInterface.isPushStopped(activity));
        assertEquals(OK, call("EnablePush", "{\"enable\":1}"));
        assertFalse(JPushInterface.isPushStopped(activity));
    }

    @Test
    public void updateWelcomePageDownloadsItOnceAndTheNextStartShowsIt() throws Exception {
        // Builds in memory a zip holding welcome.html and a two-byte img/logo.png.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("welcome.html"));
            out.write("<html>new</html>".getBytes("UTF-8"));
            // a file in a folder that has no entry of its own
            out.putNextEntry(new ZipEntry("img/logo.png"));
            out.write(new byte[] {1, 2});
        }
        String url = "http://cdn.example/welcome.zip";
        File html = new File(activity.getFilesDir(), "welcome/welcome.html");
        // With the local server as proxy, the app's requests to the example host reach it;
        // gone.zip is not served, so that download fails.
        try (LocalServer server = new LocalServer().asProxy()) {
            // a download that fails ends its task normally: an exception thrown there (the task then
            // counts as cancelled) would end the app
            assertEquals(OK, call("UpdateWelcomePage", "{\"url\":\"http://cdn.example/gone.zip\",\"md5\":\"m0\"}"));
            AsyncTask<?, ?, ?> failed = ReflectionHelpers.getField(WelcomePageLoader.getInstance(), "downloadTask");
            // The failed task still reaches FINISHED without being cancelled.
            waitFor(() -> failed.getStatus() == AsyncTask.Status.FINISHED);
            assertFalse(failed.isCancelled());
            server.serve(url, 200, "application/zip", zip.toByteArray());
            assertEquals(OK, call("UpdateWelcomePage", "{\"url\":\"" + url + "\",\"md5\":\"m1\"}"));
            waitFor(html::isFile);
            // Unpacking leaves two entries in the welcome folder: welcome.html and the img folder
            // created for logo.png.
            assertEquals(2, html.getParentFile().list().length);
            assertEquals(2, new File(html.getParentFile(), "img/logo.png").length());
            MainActivity next = AppTests.startMain();
            // A new MainActivity loads the unpacked page into its detail web view as a file URL.
            assertEquals("file://" + html.getAbsolutePath(), lastUrl(next.getDetailWebView()));
            SystemBridge again = bridge(next.getMainWebView(), "AppSystem");
            // The same url and md5 given a second time answer OK, but after 500 ms the server
            // still counts one request for welcome.zip, so nothing is downloaded again.
            assertEquals(OK, again.CallAndroid("UpdateWelcomePage", "{\"url\":\"" + url + "\",\"md5\":\"m1\"}"));
            idleFor(500);
            assertEquals(1, server.requestsTo("welcome.zip").size());
        }
    }

    @Test
    public void copyStringToClipBoardSetsTheClip() {
        // The text lands as the first item of the primary clip.
        assertEquals(OK, call("CopyStringToClipBoard", "{\"text\":\"kkp://movie/7\"}"));
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("kkp://movie/7", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void enableLogZeroSilencesTheLogger() {
        UtilBridge util = bridge(activity.getMainWebView(), "AppUtility");
        // With enableLog 0, the page's Log call through AppUtility leaves nothing under the tag
        // Page; after enableLog 1, the same call logs exactly once.
        assertEquals(OK, call("enableLog", "{\"enable\":0}"));
        ShadowLog.clear();
        util.CallAndroid("Log", "{\"level\":\"error\",\"tag\":\"Page\",\"text\":\"x\"}");
        assertTrue(ShadowLog.getLogsForTag("Page").isEmpty());
        assertEquals(OK, call("enableLog", "{\"enable\":1}"));
        util.CallAndroid("Log", "{\"level\":\"error\",\"tag\":\"Page\",\"text\":\"x\"}");
        assertEquals(1, ShadowLog.getLogsForTag("Page").size());
    }
}
