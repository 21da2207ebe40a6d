/*
 * Drives the AppHttpClient bridge of the main page against a LocalServer and checks both what
 * reaches the server and what the page gets back. Each test calls CallAndroid, which answers at
 * once, while the results arrive later as javascript: URLs that the recording web view appends to
 * calls. answers waits for a given number of them, unwraps each into its JSON argument and empties
 * the list, so later waits in the same test count only new callbacks. A server is opened before
 * each test and closed after it, and server.requests keeps what the bridge sent, in order.
 */
package com.alnolia.phone.jsinterface;

import static com.alnolia.phone.testing.AppTests.bridge;
import static com.alnolia.phone.testing.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.testing.AppTests;
import com.alnolia.phone.testing.LocalServer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The page's AppHttpClient against a local server; each javascript: callback is recorded. */
@RunWith(RobolectricTestRunner.class)
public class HttpBridgeTest {

    /**
     * Every URL passed to the recording view's loadUrl, in arrival order; a CopyOnWriteArrayList
     * lets answers iterate it while further callbacks are appended.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private HttpBridge http;
    private LocalServer server;

    @Before
    public void start() throws Exception {
        MainActivity activity = AppTests.startMain();
        http = bridge(activity.getMainWebView(), "AppHttpClient");
        // 页面的web view只保留最后一次loadUrl：换成记录每次回调的web view（如MainActivity调用setMainWv）
        WebView page = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                calls.add(url);
            }
        };
        activity.addContentView(page, new ViewGroup.LayoutParams(1, 1));
        http.setMainWv(page);
        // A fresh server for each test, so server.requests indexes start at 0 in every test.
        server = new LocalServer();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Builds an HttpRequest call with the fixed token t1 and callback page.onHttp; params is
     * spliced in as raw JSON, so it must already be a JSON object text such as {}.
     */
    private String request(String type, String url, String params) {
        return http.CallAndroid("HttpRequest", "{\"requestType\":\"" + type + "\",\"token\":\"t1\",\"url\":\"" + url
                + "\",\"params\":" + params + ",\"callback\":\"page.onHttp\",\"webviewid\":1}");
    }

    /** Waits for n callbacks and returns their arguments. */
    private List<JSONObject> answers(int n) throws Exception {
        waitFor(() -> calls.size() >= n);
        List<JSONObject> list = new ArrayList<>();
        for (String url : calls) {
            // the web view percent-decodes a javascript: URL before it runs it; the argument is then
            // a JavaScript string literal holding the JSON the app built
            url = Uri.decode(url);
            assertTrue(url, url.startsWith("javascript:page.onHttp(\"") && url.endsWith("\")"));
            // The prefix javascript:page.onHttp( is 23 characters, so substring(23, length - 1)
            // keeps the quoted literal and drops the closing parenthesis; nextValue reads that
            // literal into the JSON text, which is then parsed.
            list.add(new JSONObject((String) new JSONTokener(url.substring(23, url.length() - 1)).nextValue()));
        }
        // Clearing lets the next answers call in the same test wait for and return only the
        // callbacks that come after this one.
        calls.clear();
        assertEquals(n, list.size());
        return list;
    }

    private static String repeat(String s, int n) {
        // Makes n NUL characters and replaces each with s, so repeat("ab", 3) gives ababab.
        return new String(new char[n]).replace("\0", s);
    }

    @Test
    public void getDeliversStatusHeadersAndTheBodyInChunks() throws Exception {
        // 43,334 bytes of UTF-8: the byte 20,000 falls inside 集, the character 20,000 inside 😀
        String body = repeat("第1集 it's ", 2222) + "x\uD83D\uDE00" + repeat("第1集 it's ", 1111);
        // A response this size comes as three callbacks: index 0 carries the response headers as
        // its data object, and indexes 1 and 2 carry percent-encoded pieces of the body that join
        // back into it.
        server.serve("/list", "text/plain", body, "X-Page", "2");
        assertEquals(BridgeUtil.getDefaultReturnString(), request("GET", server.url("/list"), "{\"q\":\"a b\"}"));
        List<JSONObject> got = answers(3);
        // For GET, the params object becomes the query string, with its space form-encoded as +.
        assertEquals(server.url("/list?q=a+b"), server.requests.get(0).url);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            JSONObject answer = got.get(i);
            assertEquals(0, answer.getInt("code"));
            assertEquals(200, answer.getInt("statusCode"));
            assertEquals("t1", answer.getString("token"));
            assertEquals(3, answer.getInt("count"));
            assertEquals(i, answer.getInt("index"));
            // Index 0 is the headers callback, so only the later ones add to the text.
            if (i > 0) {
                text.append(Uri.decode(answer.getString("data")));
            }
        }
        // Header names come back with only their first letter in upper case, so X-Page is read as
        // X-page.
        assertEquals("2", got.get(0).getJSONObject("data").getString("X-page"));
        // Each repeat of the phrase is 9 characters, so 2222 repeats end at 19,998 and x is the
        // 19,999th. A cut at 20,000 would fall between the two halves of the emoji; the first body
        // piece holds 19,999 characters and keeps the pair whole.
        assertEquals(19999, Uri.decode(got.get(1).getString("data")).length());
        // In total, 19,998 + 1 + 2 + 9,999 = 30,000 characters, so the second piece holds the
        // remaining 10,001.
        assertEquals(body, text.toString());
    }

    @Test
    public void postSendsItsParamsAndHeadDeliversHeadersAlone() throws Exception {
        server.serve("/save", "text/plain", "saved", "ETag", "\"v89-3\"",
                "Content-Disposition", "attachment; filename*=UTF-8''a%20b.txt");
        // A body this short comes as two callbacks, the headers first and then the body.
        request("POST", server.url("/save"), "{\"q\":\"a b\"}");
        List<JSONObject> got = answers(2);
        assertEquals("POST", server.requests.get(0).method);
        // For POST, the same params travel as a form body instead of a query.
        assertEquals("q=a+b", server.requests.get(0).body);
        assertEquals("saved", Uri.decode(got.get(1).getString("data")));

        // HEAD answers with a single callback whose data is the header object, so count is 1.
        request("HEAD", server.url("/save"), "{}");
        JSONObject head = answers(1).get(0);
        assertEquals("HEAD", server.requests.get(1).method);
        assertEquals(1, head.getInt("count"));
        assertEquals(200, head.getInt("statusCode"));
        assertEquals("text/plain", head.getJSONObject("data").getString("Content-type"));
        assertEquals("\"v89-3\"", head.getJSONObject("data").getString("Etag"));
        // The filename* value arrives with its %20 just as the server sent it.
        assertEquals("attachment; filename*=UTF-8''a%20b.txt", head.getJSONObject("data").getString("Content-disposition"));
    }

    @Test
    public void aRefusedConnectionDeliversMinusOne() throws Exception {
        int port;
        // Binding port 0 has the system pick a free port. Closing the socket before the request
        // leaves nothing listening there, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        request("GET", "http://127.0.0.1:" + port + "/", "{}");
        JSONObject answer = answers(1).get(0);
        // A failed connection gives one callback with code -1, and it still echoes the request's
        // token.
        assertEquals(-1, answer.getInt("code"));
        assertEquals("t1", answer.getString("token"));
    }

    @Test
    public void errorBodiesAndDeclaredCharsetsReachThePageAsSent() throws Exception {
        server.serve("/gone", 404, "text/plain", "no page /a%20b".getBytes("UTF-8"));
        request("GET", server.url("/gone"), "{}");
        JSONObject answer = answers(1).get(0);
        // A 404 is one callback: code -1, with the status and the body under responseBody. The
        // body is read here without Uri.decode, so its %20 shows it arrives as sent.
        assertEquals(-1, answer.getInt("code"));
        assertEquals(404, answer.getInt("statusCode"));
        assertEquals("no page /a%20b", answer.getString("responseBody"));

        // The charset is quoted and is not UTF-8; the decoded body only matches if the bytes are
        // read with the charset named there.
        server.serve("/gbk", 200, "text/plain; charset=\"GBK\"", "第1集".getBytes("GBK"));
        request("GET", server.url("/gbk"), "{}");
        assertEquals("第1集", Uri.decode(answers(2).get(1).getString("data")));
    }

    @Test
    public void aRequestAfterClearSendResultTaskIsAnswered() throws Exception {
        server.serve("/h", "text/plain", "ok");
        List<Runnable> held = new ArrayList<>();
        // From here the executor only collects tasks without running them, so the first request's
        // task is held and never runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        request("GET", server.url("/h"), "{}");
        waitFor(() -> !held.isEmpty());
        // This is called while that task is still held; the request after it must still be
        // answered.
        http.clearSendResultTask();
        ShadowPausedAsyncTask.overrideExecutor(null);
        request("GET", server.url("/h"), "{}");
        // answers(2) sees only the second request's headers and body callbacks, since the held
        // task never runs.
        assertEquals("ok", Uri.decode(answers(2).get(1).getString("data")));
    }

    @Test
    public void addedHeadersGoWithLaterRequestsUntilRemoved() throws Exception {
        server.serve("/h", "text/plain", "ok");
        http.CallAndroid("AddHeaders", "{\"headers\":{\"X-One\":\"1\",\"X-Two\":\"2\"}}");
        request("GET", server.url("/h"), "{}");
        answers(2);
        // Removing by name drops X-One only.
        http.CallAndroid("RemoveHeaders", "{\"headers\":[\"X-One\"]}");
        request("GET", server.url("/h"), "{}");
        answers(2);
        // With no headers array, every added header is dropped, as the third request shows for
        // X-Two.
        http.CallAndroid("RemoveHeaders", "{}");
        request("GET", server.url("/h"), "{}");
        answers(2);
        List<LocalServer.Request> seen = server.requests;
        assertEquals("1", seen.get(0).header("X-One"));
        assertEquals("2", seen.get(0).header("X-Two"));
        assertNull(seen.get(1).header("X-One"));
        assertEquals("2", seen.get(1).header("X-Two"));
        assertNull(seen.get(2).header("X-Two"));
    }

    @Test
    public void aCookieTheServerSetsShowsUntilCleared() throws Exception {
        server.serve("/login", "text/plain", "ok", "Set-Cookie", "sid=abc; Path=/");
        request("GET", server.url("/login"), "{}");
        answers(2);
        // GetCookies answers synchronously with its JSON, and the cookie set by the earlier
        // response is its first entry.
        JSONObject cookie = new JSONObject(http.CallAndroid("GetCookies", "{}")).getJSONArray("data").getJSONObject(0);
        assertEquals("sid", cookie.getString("name"));
        assertEquals("abc", cookie.getString("value"));
        assertEquals(BridgeUtil.getDefaultReturnString(), http.CallAndroid("ClearAllCookies", "{}"));
        assertEquals("{\"code\":0,\"data\":[]}", http.CallAndroid("GetCookies", "{}"));
    }

    @Test
    public void parseHtmlFromUrlDeliversThePageIn20000CharacterChunks() throws Exception {
        String html = "<html><body>" + repeat("<p class=\"t\">it's</p>\n", 2000) + "<a href=\"a%20b\">b</a></body></html>";
        server.serve("/doc", "text/html; charset=utf-8", html);
        // This call spells the id key webViewId, while HttpRequest uses webviewid.
        http.CallAndroid("ParseHtmlFromUrl", "{\"token\":\"t2\",\"url\":\"" + server.url("/doc")
                + "\",\"callback\":\"page.onHttp\",\"webViewId\":1}");
        // The document is 12 + 2000 × 22 + 35 = 44,047 characters. It comes as three body
        // callbacks of 20,000, 20,000 and 4,047 characters, with no headers callback first.
        List<JSONObject> got = answers(3);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            assertEquals("t2", got.get(i).getString("token"));
            assertEquals(200, got.get(i).getInt("statusCode"));
            assertEquals(i, got.get(i).getInt("index"));
            // Unlike the HttpRequest pieces, these are joined without Uri.decode.
            text.append(got.get(i).getString("data"));
        }
        assertEquals(20000, got.get(1).getString("data").length());
        assertEquals(html, text.toString());
    }

    @Test
    public void aMissingTokenUrlCallbackOrWebViewIdAnswersUndefined() throws Exception {
        // Each row names the method, then its spelling of the web view id key, then the keys that
        // are left out one at a time. call[1] is thus both put and, when i is 1, removed.
        String[][] cases = {
                {"HttpRequest", "webviewid", "token", "url", "callback"},
                {"ParseHtmlFromUrl", "webViewId", "token", "url", "callback"}};
        for (String[] call : cases) {
            for (int i = 1; i < call.length; i++) {
                JSONObject json = new JSONObject().put("requestType", "GET").put("params", "{}")
                        .put("token", "t").put("url", server.url("/x")).put("callback", "cb").put(call[1], 1);
                json.remove(call[i]);
                // Every incomplete call answers undefined synchronously.
                assertEquals(call[0] + " without " + call[i], "undefined", http.CallAndroid(call[0], json.toString()));
            }
        }
        // None of the incomplete calls reached the server.
        assertTrue(server.requests.isEmpty());
    }
}
