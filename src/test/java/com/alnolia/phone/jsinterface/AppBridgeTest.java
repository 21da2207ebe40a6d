/*
 * Tests the ApplicationBridge that the main web view exposes as App, calling it with JSON strings
 * as the page would. Each test starts a fresh main activity and reads back the intents it starts
 * or the dialogs it shows through Robolectric's shadows.
 */
package com.alnolia.phone.jsinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alnolia.kkp.R;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.orc.QRCodeActivity;
import com.alnolia.phone.testing.AppTests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The page's App object: sharing, the scan retry dialog, opening a URL in the browser. */
@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {

    /**
     * The answer expected from each call that succeeds.
     */
    private static final String OK = BridgeUtil.getDefaultReturnString();
    /**
     * Lacks its opening brace, so each call puts "{" or a platform field in front of it.
     */
    private static final String CONTENT = "\"title\":\"片名\",\"text\":\"好看\","
            + "\"targetUrl\":\"http://m.webapp.example/v/1\",\"imgUrl\":\"http://m.webapp.example/1.jpg\"}";

    private MainActivity activity;
    private ApplicationBridge app;

    @Before
    public void setUp() {
        activity = AppTests.startMain();
        app = AppTests.bridge(activity.getMainWebView(), "App");
    }

    /** The app the next started intent goes to: its package, or package/class when it names one. */
    private String nextTarget() {
        // Taking the next started intent also removes it, so each share is checked once.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("片名\n好看\nhttp://m.webapp.example/v/1", sent.getStringExtra(Intent.EXTRA_TEXT));
        // An explicit component flattens to package/class, as for the timeline share; otherwise
        // the package set on the intent is returned.
        return sent.getComponent() != null ? sent.getComponent().flattenToString() : sent.getPackage();
    }

    @Test
    public void shareBoardOffersThePlatformsAndThePickedOneGetsTheContent() {
        assertEquals(OK, app.CallAndroid("ShowShareBoard", "{" + CONTENT));
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        // The board lists four platforms in this order.
        assertEquals(Arrays.asList("微信", "朋友圈", "QQ", "QQ空间"), Arrays.asList(shadowOf(board).getItems()));
        // Index 3, the last item, is expected to go to com.qzone.
        shadowOf(board).clickOnItem(3);
        assertEquals("com.qzone", nextTarget());
    }

    @Test
    public void shareReachesEachPlatformsAppAndAnUnknownPlatformAnswersNull() {
        // Pairs of platform name and expected target; the name is also passed as the assertion
        // message, so a failure names the platform.
        String[][] platforms = {{"WeChat", "com.tencent.mm"},
                {"WeChat_Circle", "com.tencent.mm/com.tencent.mm.ui.tools.ShareToTimeLineUI"},
                {"QQ", "com.tencent.mobileqq"}, {"QZone", "com.qzone"}};
        for (String[] p : platforms) {
            assertEquals(OK, app.CallAndroid("Share", "{\"platform\":\"" + p[0] + "\"," + CONTENT));
            assertEquals(p[0], p[1], nextTarget());
        }
        // An unknown platform answers the string "null" and starts nothing.
        assertEquals("null", app.CallAndroid("Share", "{\"platform\":\"Weibo\"," + CONTENT));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanRetryDialogScansAgainOnRetry() {
        assertEquals(OK, app.CallAndroid("ShowScanRetryDialog", "{\"webViewId\":2,\"callback\":\"onScan\"}"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.qr_code_scan_retry_tip_message),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Retry closes the dialog and starts QRCodeActivity with the webViewId and callback given
        // in the call.
        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(2, scan.getIntExtra("webViewId", -1));
        assertEquals("onScan", scan.getStringExtra("callback"));
    }

    @Test
    public void loadUrlInBrowserStartsAViewIntent() {
        // The URL goes out unchanged as the data of an ACTION_VIEW intent.
        assertEquals(OK, app.CallAndroid("LoadUrlInBrowser", "{\"url\":\"http://www.example/page?a=1\"}"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example/page?a=1", view.getDataString());
    }
}
