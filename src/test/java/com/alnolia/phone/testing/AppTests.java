/*
 * Puts the Robolectric environment into the state a newly launched app would see, and gives tests
 * ways to reach into it. startMain clears the static state of every listed class, makes Wi-Fi the
 * active network, builds MainActivity through setup and drains the main looper. Tests then fetch
 * bridge objects registered on a web view, read the last URL a web view loaded, and advance or
 * poll the main looper. App work posts back to that looper, so idle, idleFor and waitFor are how
 * tests let it run.
 */
package com.alnolia.phone.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.alnolia.phone.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

/** What the tests share: a fresh process's singletons, the network, the started main screen. */
public final class AppTests {

    /**
     * Classes whose static fields resetSingletons wipes. A class missing from this list keeps its
     * statics between tests in the same JVM. A name that does not resolve makes every reset fail
     * with IllegalStateException.
     */
    private static final String[] SINGLETONS = {
            "com.alnolia.phone.MainActivity", "com.alnolia.phone.util.AppPreferences",
            "com.alnolia.phone.config.ConfigManager", "com.alnolia.phone.stats.StatsReporter",
            "com.alnolia.phone.share.ShareManager", "com.alnolia.phone.http.VisibilityListener",
            "com.alnolia.phone.update.UpdateManager", "com.alnolia.phone.network.NetworkMonitor",
            "com.alnolia.phone.network.ActionGate", "com.alnolia.phone.network.NetworkStateManager",
            "com.alnolia.phone.image.ImageLoader", "com.alnolia.phone.data.URLLoader",
            "com.alnolia.phone.data.DataProxy", "com.alnolia.phone.data.local.KankanDatabaseHelper",
            "com.alnolia.phone.jsinterface.StorageBridge", "com.alnolia.phone.jsinterface.WebViewBridge",
            "com.alnolia.phone.jsinterface.UtilBridge", "com.alnolia.phone.jsinterface.ViewBridge",
            "com.alnolia.phone.jsinterface.ApplicationBridge", "com.alnolia.phone.jsinterface.MediaPlayerBridge",
            "com.alnolia.phone.jsinterface.ActivityBridge", "com.alnolia.phone.jsinterface.HttpBridge",
            "com.alnolia.phone.jsinterface.SystemBridge", "com.alnolia.phone.welcome.WelcomePageLoader",
            "com.alnolia.phone.welcome.unzip.ZipExtractor", "com.umeng.socialize.UMShareAPI",
            "com.alnolia.phone.episode.EpisodeRepository",
            "com.alnolia.phone.orc.camera.CameraManager", "com.alnolia.phone.util.LocationUtil",
            "com.alnolia.phone.util.CommonUtils",
    };

    private AppTests() {
    }

    /** Clears the app's static singletons and state, as a new process would have them. */
    public static void resetSingletons() {
        for (String name : SINGLETONS) {
            try {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    // Only static, non-final reference fields are nulled. Final fields are
                    // skipped, and primitives cannot hold null, so primitive counters and flags
                    // keep their values across resets.
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        // The receiver is null because the field is static.
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** type: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE (subtype a TelephonyManager.NETWORK_TYPE_*), -1 none. */
    public static void setNetwork(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network, so the network info is null. Any other type
        // gives a connected, available network of that type and subtype; for example, startMain
        // calls setNetwork(TYPE_WIFI, 0).
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts MainActivity on Wi-Fi, through the manifest's application, as the launcher does. */
    public static MainActivity startMain() {
        return startMain(new Intent(Intent.ACTION_MAIN));
    }

    public static MainActivity startMain(Intent intent) {
        // The reset must come before the build, so that MainActivity's start-up fills fresh
        // singletons. The idle call afterwards runs the work start-up posted, so tests begin from
        // a settled screen.
        resetSingletons();
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The bridge object MainActivity registered under that name, as the page calls it. */
    @SuppressWarnings("unchecked")
    public static <T> T bridge(WebView webView, String name) {
        // The cast is unchecked. A wrong T fails with ClassCastException where the caller assigns
        // the result.
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    public static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Unlike idle, which runs only tasks already due, idleFor advances the looper clock by
        // millis, so tasks posted with a delay within that span also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to ten seconds of real time. The sleep gives other threads time
        // to progress, and idle runs whatever they posted back. The condition is checked before
        // the first sleep, so one that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
