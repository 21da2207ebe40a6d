/*
 * Checks the Google Analytics hits the app sends by routing its HTTP traffic through a LocalServer
 * used as a proxy, then reading the request bodies recorded for /collect. Each test starts
 * MainActivity and triggers a report: a page start in the main web view, a scan result or a player
 * error. Some tests first steer reporting through the AppSystem bridge. Then they flush
 * StatsReporter and poll until the expected body arrives. Bodies are form-encoded parameter
 * strings, so the assertions match fragments such as t=pageview or a URL-encoded dl value.
 */
package com.alnolia.phone.stats;

import static com.alnolia.phone.testing.AppTests.bridge;
import static com.alnolia.phone.testing.AppTests.idle;
import static com.alnolia.phone.testing.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.jsinterface.SystemBridge;
import com.alnolia.phone.orc.QRCodeActivity;
import com.alnolia.phone.testing.AppTests;
import com.alnolia.phone.testing.LocalServer;
import com.cyvolio.kankan.yiplayer.YiPlayerActivity;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The Google Analytics hits: what the app reports reaches the collect endpoint, steered by the page. */
@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {
    /**
     * Answered by the local server through the proxy properties set in start.
     */
    private static final String COLLECT = "http://www.google-analytics.com/collect";

    private LocalServer server;
    private MainActivity activity;
    private SystemBridge sys;

    @Before
    public void start() throws Exception {
        // An empty text/plain reply is enough for the collect route. The server records every
        // request whatever it answers.
        server = new LocalServer().asProxy().serve(COLLECT, "text/plain", "");
        activity = AppTests.startMain();
        sys = bridge(activity.getMainWebView(), "AppSystem");
    }

    @After
    public void stop() {
        // close clears the proxy host and port, so later tests do not send through a stopped
        // server.
        server.close();
    }

    /** Flushes, then the bodies of the hits that reached the endpoint once one contains the text. */
    private List<String> sent(String awaited) throws Exception {
        // flush pushes out queued hits. They arrive asynchronously, so waitFor polls the recorded
        // bodies while idling the main looper until one contains the awaited text, and fails after
        // ten seconds.
        StatsReporter.getInstance().flush();
        waitFor(() -> bodies().stream().anyMatch(b -> b.contains(awaited)));
        return bodies();
    }

    private String hit(String part) throws Exception {
        // waitFor in sent has already seen a body containing part, so filtering finds one and get
        // does not throw.
        return sent(part).stream().filter(b -> b.contains(part)).findFirst().get();
    }

    private List<String> bodies() {
        List<String> bodies = new ArrayList<>();
        server.requestsTo("/collect").forEach(r -> bodies.add(r.body));
        return bodies;
    }

    /** The main web view starting a page, as the WebView tells its client. */
    private void pageStarted(String url) {
        WebView main = activity.getMainWebView();
        // Calls the client MainActivity installed, with no favicon, so the app's page-start
        // handling runs without any page being loaded.
        shadowOf(main).getWebViewClient().onPageStarted(main, url, null);
    }

    private void scan(String text) {
        // The scanner is only created, never resumed. handleDecode is called directly with a
        // Result carrying just the text, so no camera frame is decoded.
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class).create().get();
        scanner.handleDecode(new Result(text, null, null, null), null);
        idle();
    }

    @Test
    public void aPageViewReachesCollect() throws Exception {
        pageStarted("http://m.webapp.example/movie/7");
        String hit = hit("t=pageview");
        // The body begins with protocol version 1, the tracking id and the client id, in that
        // order.
        assertTrue(hit, hit.startsWith("v=1&tid=UA-00000000-0&cid="));
        assertTrue(hit, hit.contains("&t=pageview&av=1.0.0&cd1=kkp_official&cs=reason&dl=http%3A%2F%2Fm.webapp.example%2Fmovie%2F7"));
    }

    @Test
    public void setGoogleAnalyticsTidChangesTheIdOfTheNextHits() throws Exception {
        assertEquals("{\"code\":0,\"data\":{}}", sys.CallAndroid("SetGoogleAnalyticsTid", "{\"tid\":\"UA-4242-7\"}"));
        pageStarted("http://m.webapp.example/after");
        String hit = hit("after");
        assertTrue(hit, hit.contains("tid=UA-4242-7&"));
    }

    @Test
    public void aScanResultReachesCollect() throws Exception {
        scan("kkp://movie/9");
        String hit = hit("ec=app_scan_qr_code");
        assertTrue(hit, hit.endsWith("&t=event&av=1.0.0&cd1=kkp_official&cs=reason&ec=app_scan_qr_code&ea=scan&el=kkp%3A%2F%2Fmovie%2F9"));
    }

    @Test
    public void enableGoogleReportByEcStopsAndLetsThroughItsCategory() throws Exception {
        String ec = "\"ec\":\"app_scan_qr_code\"";
        // Trace of this test. Disabling the category for version 1.0.0, which matches the app's
        // av, drops the first scan. Enabling it for 0.9 does not match this version, so the second
        // scan is dropped too. The page view is not in this category and goes through. Enabling
        // the category for 1.0.0 lets the third scan through. The result is two hits, with the
        // page view first.
        sys.CallAndroid("EnableGoogleReportByEc", "{\"versionName\":\"1.0.0\"," + ec + ",\"enable\":0}");
        scan("first");
        sys.CallAndroid("EnableGoogleReportByEc", "{\"versionName\":\"0.9\"," + ec + ",\"enable\":1}");
        scan("second");
        pageStarted("http://m.webapp.example/other");
        sys.CallAndroid("EnableGoogleReportByEc", "{\"versionName\":\"1.0.0\"," + ec + ",\"enable\":1}");
        scan("third");
        List<String> hits = sent("el=third");
        assertEquals(2, hits.size());
        assertTrue(hits.get(0).contains("t=pageview"));
    }

    @Test
    public void aPlayerErrorReachesCollect() throws Exception {
        Intent intent = new Intent(activity, YiPlayerActivity.class)
                .putExtra("PlayDataType", 0).putExtra("source_url", new String[]{"http://media.example/broken.mp4"});
        // setup takes the player through its start-up. The source fails to play, and the error is
        // reported with the encoded URL as the event action.
        Robolectric.buildActivity(YiPlayerActivity.class, intent).setup();
        idle();
        String hit = hit("ec=app_player_error");
        assertTrue(hit, hit.endsWith("&ec=app_player_error&ea=http%3A%2F%2Fmedia.example%2Fbroken.mp4&el=1_0"));
    }
}
