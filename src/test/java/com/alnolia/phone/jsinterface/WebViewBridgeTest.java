package com.alnolia.phone.jsinterface;

import static com.alnolia.phone.testing.AppTests.bridge;
import static com.alnolia.phone.testing.AppTests.idle;
import static com.alnolia.phone.testing.AppTests.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.testing.AppTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {

    private static final String OK = "{\"code\":0,\"data\":{}}";

    @Test
    public void pageShowsLoadsAndStylesTheWebViews() throws Exception {
        final MainActivity activity = AppTests.startMain();
        WebViewBridge page = bridge(activity.getMainWebView(), "WebView");
        WebView function = activity.getFunctionWebView();

        assertEquals(OK, page.CallAndroid("SetVisible", "{\"webviewid\":3,\"visible\":1}"));
        idle();
        assertEquals(View.VISIBLE, function.getVisibility());
        assertEquals("undefined", page.CallAndroid("SetVisible", "{\"webviewid\":3,\"visible\":1}"));
        assertEquals("null", page.CallAndroid("SetVisible", "{\"webviewid\":4,\"visible\":1}"));

        assertEquals(OK, page.CallAndroid("LoadUrl", "{\"webviewid\":2,\"url\":\"http://m.webapp.example/d\"}"));
        assertEquals("undefined", page.CallAndroid("LoadUrl", "{\"webviewid\":1}"));
        assertEquals(OK, page.CallAndroid("SetUserAgent", "{\"webviewid\":1,\"useragent\":\"UA/1\"}"));
        idle();
        assertEquals("http://m.webapp.example/d", lastUrl(activity.getDetailWebView()));
        assertEquals("UA/1", activity.getMainWebView().getSettings().getUserAgentString());

        shadowOf(activity.getDetailWebView()).setCanGoBack(true);
        assertEquals(OK, page.CallAndroid("GoBack", "{\"webview\":\"DetailWebView\"}"));
        assertEquals("undefined", page.CallAndroid("GoBack", "{\"webview\":\"Other\"}"));
        idle();
        assertEquals(1, shadowOf(activity.getDetailWebView()).getGoBackInvocations());

        // start-up already cleared every cache: forget that, then clear the function view's alone
        Field cleared = ShadowWebView.class.getDeclaredField("clearCacheCalled");
        cleared.setAccessible(true);
        for (WebView wv : new WebView[]{activity.getMainWebView(), activity.getDetailWebView(), function}) {
            cleared.set(shadowOf(wv), false);
        }
        assertEquals(OK, page.CallAndroid("ClearCache", "{\"webviewid\":3}"));
        // a WebView takes calls on the main thread alone: nothing is cleared before it runs
        Thread.sleep(200);
        assertFalse(shadowOf(function).wasClearCacheCalled());
        idle();
        assertTrue(shadowOf(function).wasClearCacheCalled());
        assertFalse(shadowOf(activity.getMainWebView()).wasClearCacheCalled());
    }

    @Test
    public void pageContentFromTheFunctionViewReachesTheAskingPage() throws Exception {
        MainActivity activity = AppTests.startMain();
        WebView function = activity.getFunctionWebView();
        WebViewBridge page = bridge(activity.getDetailWebView(), "WebView");
        assertEquals(OK, page.CallAndroid("GetPageContent", "{\"webviewid\":2,\"url\":\"http://pad.video.example/p\","
                + "\"node\":\"document.title\",\"callback\":\"gotPage\"}"));
        idle();
        assertEquals("http://pad.video.example/p", lastUrl(function));

        shadowOf(function).getWebViewClient().onPageFinished(function, "http://pad.video.example/p");
        assertEquals("javascript:WebView.SendResultToRequestWebView(document.title)", lastUrl(function));
        ((WebViewBridge) bridge(function, "WebView")).SendResultToRequestWebView("It's \"new\"\n");
        idle();
        assertEquals("javascript:gotPage('It\\u0027s \\u0022new\\u0022\\u000a')", lastUrl(activity.getDetailWebView()));
    }

    @Test
    public void malformedCallsAnswerTheErrorString() {
        WebViewBridge page = bridge(AppTests.startMain().getMainWebView(), "WebView");
        assertEquals("undefined", page.CallAndroid("", "{}"));
        assertEquals("undefined", page.CallAndroid("LoadUrl", ""));
        assertEquals("undefined", page.CallAndroid("LoadUrl", "not json"));
        assertEquals("null", page.CallAndroid("NoSuchMethod", "{}"));
    }
}
