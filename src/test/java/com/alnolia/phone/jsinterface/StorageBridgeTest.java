/*
 * Exercises the AppStorage bridge of the main page. SaveData, GetData and DeleteData are called
 * with a table name, a callback and a request code; they answer synchronously with the default
 * string and deliver their result later by loading a javascript: URL into the page. ask performs
 * that round trip and returns the answer's data, so each test reads as a sequence of calls and
 * their results. requestCode grows with every params call and is checked against the echo in each
 * answer.
 */
package com.alnolia.phone.jsinterface;

import static com.alnolia.phone.testing.AppTests.bridge;
import static com.alnolia.phone.testing.AppTests.idle;
import static com.alnolia.phone.testing.AppTests.lastUrl;
import static com.alnolia.phone.testing.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.alnolia.phone.testing.AppTests;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ThreadPoolExecutor;

/** The page's AppStorage: CallAndroid(method, json), answered through a javascript: callback. */
@RunWith(RobolectricTestRunner.class)
public class StorageBridgeTest {

    /**
     * A value with both quote kinds, a parenthesis, semicolons and SQL keywords, which must come
     * back unchanged.
     */
    private static final String TRICKY = "it's \"x\"'); DROP TABLE prefs; --";

    private WebView page;
    private StorageBridge storage;
    /**
     * Grows by one with each params call, so every answer differs from the one before it and ask
     * can detect its arrival by the last URL changing.
     */
    private int requestCode;

    @Before
    public void start() {
        page = AppTests.startMain().getMainWebView();
        storage = bridge(page, "AppStorage");
    }

    private JSONObject params(String table) throws Exception {
        return new JSONObject().put("filename", table).put("callback", "page.onData")
                .put("requestcode", String.valueOf(++requestCode)).put("webviewid", 1);
    }

    /** Calls as the page does and returns the answer's data (the callback gets a quoted JSON text). */
    private Object ask(String method, JSONObject params) throws Exception {
        final String before = lastUrl(page);
        assertEquals(BridgeUtil.getDefaultReturnString(), storage.CallAndroid(method, params.toString()));
        waitFor(() -> !lastUrl(page).equals(before));
        String url = Uri.decode(lastUrl(page)); // as the web view decodes a javascript: URL
        assertTrue(url, url.startsWith("javascript:page.onData(") && url.endsWith(")"));
        // javascript:page.onData( is 23 characters. What follows, up to the final parenthesis, is
        // a quoted JSON text that nextValue unwraps into a string before it is parsed.
        String text = (String) new JSONTokener(url.substring(23, url.length() - 1)).nextValue();
        JSONObject answer = new JSONObject(text);
        assertEquals(params.getString("requestcode"), answer.getString("requestcode"));
        return answer.get("data");
    }

    @Test
    public void savedPairsComeBackWholeAndByKeyUnchanged() throws Exception {
        JSONObject config = new JSONObject().put("name", TRICKY).put("n", "a%20b");
        // For SaveData, the answer's data is itself a code-and-data object whose data is an empty
        // string.
        assertEquals("{\"code\":0,\"data\":\"\"}", ask("SaveData", params("prefs").put("config", config)).toString());
        JSONObject all = (JSONObject) ask("GetData", params("prefs"));
        // GetData without a key returns every pair of the table; with a key, it returns only that
        // pair.
        assertEquals(2, all.length());
        assertEquals(TRICKY, all.getString("name"));
        assertEquals("a%20b", all.getString("n"));
        JSONObject one = (JSONObject) ask("GetData", params("prefs").put("key", "name"));
        assertEquals(1, one.length());
        assertEquals(TRICKY, one.getString("name"));
    }

    @Test
    public void savingAKeyAgainReplacesItsValue() throws Exception {
        ask("SaveData", params("prefs").put("config", new JSONObject().put("a", "1")));
        ask("SaveData", params("prefs").put("config", new JSONObject().put("a", "2")));
        assertEquals("{\"a\":\"2\"}", ask("GetData", params("prefs")).toString());
    }

    @Test
    public void aTableOrKeyThatHoldsNothingAnswersUndefined() throws Exception {
        // A table never written and a key missing from a written table both give the string
        // undefined as data.
        assertEquals("undefined", ask("GetData", params("empty")));
        ask("SaveData", params("prefs").put("config", new JSONObject().put("a", "1")));
        assertEquals("undefined", ask("GetData", params("prefs").put("key", "b")));
    }

    @Test
    public void deleteRemovesTheKeysAndAnEmptyListDropsTheTable() throws Exception {
        ask("SaveData", params("prefs").put("config", new JSONObject().put("a", "1").put("b", "2").put("c", "3")));
        // Deleting named keys answers an empty object and keeps the rest of the table.
        assertEquals("{}", ask("DeleteData", params("prefs").put("keys", new JSONArray().put("a").put("b"))).toString());
        assertEquals("{\"c\":\"3\"}", ask("GetData", params("prefs")).toString());
        // An empty keys array removes the whole table, so the following GetData finds nothing.
        ask("DeleteData", params("prefs").put("keys", new JSONArray()));
        assertEquals("undefined", ask("GetData", params("prefs")));
    }

    @Test
    public void aCallbackThatIsNotAPlainNameGetsNoAnswer() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The SaveData below runs as a task on the AsyncTask pool; waiting for the completed count
        // to grow shows it has finished before the checks.
        final long done = pool.getCompletedTaskCount();
        String before = lastUrl(page);
        storage.CallAndroid("SaveData", params("prefs").put("callback", "alert(document.cookie);x")
                .put("config", new JSONObject().put("a", "1")).toString());
        waitFor(() -> pool.getCompletedTaskCount() > done);
        idle();
        // No callback was loaded, and the GetData after it shows the value was not saved either.
        assertEquals(before, lastUrl(page));
        assertEquals("undefined", ask("GetData", params("prefs")));
    }
}
