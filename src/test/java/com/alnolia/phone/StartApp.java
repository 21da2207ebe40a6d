/*
 * Runs the app from activity setup until the welcome timer ends on Wi-Fi, printing after each step
 * which views show and what each web view last loaded, then saves the drawn screen as a PNG.
 * print, web, view and visibility only read state to build that output.
 */
package com.alnolia.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alnolia.kkp.R;
import com.alnolia.phone.jsinterface.WebViewBridge;
import com.alnolia.phone.testing.AppTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: launches the app in Robolectric as Android would, plays the welcome page's part and
 * prints what the user sees (on Wi-Fi). Run with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Wi-Fi is set before the activity is built, so the start already sees it.
        AppTests.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // setup() takes the activity through create, start, resume and becoming visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("application: " + activity.getApplication().getClass().getName());
        // welcome.html tells the app it has loaded
        WebViewBridge page = (WebViewBridge) shadowOf(activity.getDetailWebView()).getJavascriptInterface("WebView");
        // The returned JSON is printed as the page would receive it; the 3000 ms show time is the
        // timer that the sleep below waits out.
        System.out.println("WelcomeLoadCompleted -> " + page.CallAndroid("WelcomeLoadCompleted", "{\"welcomeShowTime\":3000}"));
        shadowOf(Looper.getMainLooper()).idle();
        print(activity, "welcome showing");
        // the welcome timer runs on real time
        Thread.sleep(3500);
        // After the 3.5 s sleep, one second of looper time runs whatever the ended timer posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print(activity, "after the welcome timer");

        View root = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels; at w360dp-h640dp and xhdpi (twice
        // mdpi) the screen is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png");
    }

    private static void print(MainActivity activity, String moment) {
        System.out.println("== " + moment);
        web("main web view", activity.getMainWebView());
        web("detail web view", activity.getDetailWebView());
        web("function web view", activity.getFunctionWebView());
        view("toolbar", activity.findViewById(R.id.id_toolbar));
        view("back bar", activity.findViewById(R.id.ll_main_back_bar));
        view("player", activity.findViewById(R.id.fl_fragment_container));
        view("refresh layout", activity.findViewById(R.id.srl_no_fullscreen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, so an earlier dialog still open is not reported.
        System.out.println("dialog: " + (dialog != null && dialog.isShowing() ? "showing" : "none"));
    }

    private static void web(String name, WebView webView) {
        System.out.println(name + ": " + visibility(webView) + ", " + shadowOf(webView).getLastLoadedUrl());
    }

    private static void view(String name, View view) {
        System.out.println(name + ": " + visibility(view)
                + (view instanceof ViewGroup ? " (" + ((ViewGroup) view).getChildCount() + " children)" : ""));
    }

    private static String visibility(View view) {
        // Any value other than VISIBLE and INVISIBLE prints as gone.
        return view.getVisibility() == View.VISIBLE ? "visible"
                : view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
    }
}
