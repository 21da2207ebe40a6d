/*
 * Drives the AppUtility bridge the way page script does. Each test starts MainActivity afresh,
 * fetches the object registered on the main web view, and checks both the string CallAndroid
 * returns and its side effect: a toast, a log line or the device id. Three kinds of answer appear:
 * a code-0 JSON object on success, the literal text undefined when the method name or params
 * string is empty, and the text null for a log level the bridge does not know.
 */
package com.alnolia.phone.jsinterface;

import static com.alnolia.phone.testing.AppTests.bridge;
import static com.alnolia.phone.testing.AppTests.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.testing.AppTests;
import com.alnolia.phone.util.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** AppUtility, called as the page calls it through the object MainActivity registered. */
@RunWith(RobolectricTestRunner.class)
public class UtilBridgeTest {
    /**
     * The success answer for a call that returns no data: code 0 with an empty data object.
     */
    private static final String OK = "{\"code\":0,\"data\":{}}";

    private MainActivity activity;
    private UtilBridge util;

    @Before
    public void start() {
        // startMain resets the app's static singletons before building the activity, so each test
        // gets a newly registered bridge rather than the previous test's.
        activity = AppTests.startMain();
        util = bridge(activity.getMainWebView(), "AppUtility");
    }

    @Test
    public void emptyMethodOrParamsAnswerUndefined() {
        // An empty method name and an empty params string are each rejected with the plain text
        // undefined, not with a JSON error object.
        assertEquals("undefined", util.CallAndroid("", "{}"));
        assertEquals("undefined", util.CallAndroid("Toast", ""));
    }

    @Test
    public void getImeiAnswersTheDeviceId() throws Exception {
        // CommonUtils caches the device id in a static field. Clearing it after start-up makes
        // GetIMEI read the id set on the shadow TelephonyManager below, rather than a value
        // already stored.
        Field cached = CommonUtils.class.getDeclaredField("deviceId");
        cached.setAccessible(true);
        cached.set(null, null); // kept from an earlier test's device
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("867530900000001");
        assertEquals("{\"code\":0,\"data\":{\"imei\":\"867530900000001\"}}", util.CallAndroid("GetIMEI", "{}"));
    }

    @Test
    public void getChannelReadsUmengChannel() {
        assertEquals("{\"code\":0,\"data\":{\"channel\":\"kkp_official\"}}", util.CallAndroid("GetChannel", "{}"));
    }

    @Test
    public void toastShowsTheText() {
        assertEquals(OK, util.CallAndroid("Toast", "{\"text\":\"已收藏\"}"));
        // The toast is shown through the main looper, so the looper must be idled before the
        // latest toast can be read.
        idle();
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logWritesAtTheGivenLevelAndAnUnknownLevelAnswersNull() {
        // ShadowLog keeps the lines written during start-up, so it is cleared here so that only
        // this test's lines are counted.
        ShadowLog.clear();
        assertEquals(OK, util.CallAndroid("Log", "{\"level\":\"warn\",\"tag\":\"Page\",\"text\":\"slow\"}"));
        assertEquals(OK, util.CallAndroid("Log", "{\"level\":\"info\",\"text\":\"ready\"}"));
        assertEquals("null", util.CallAndroid("Log", "{\"level\":\"fatal\",\"tag\":\"Page\",\"text\":\"x\"}"));
        List<ShadowLog.LogItem> page = ShadowLog.getLogsForTag("Page");
        // The fatal call wrote nothing, so the tag Page holds only the warn line. The info call
        // had no tag and was logged under UtilBridge instead.
        assertEquals(1, page.size());
        assertEquals(Log.WARN, page.get(0).type);
        assertEquals("slow", page.get(0).msg);
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("UtilBridge").get(0).type);
    }
}
