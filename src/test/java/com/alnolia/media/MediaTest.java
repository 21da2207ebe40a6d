/*
 * Robolectric tests of Media and MediaStastic, kept together in one class. The first test serves a
 * JSON config from a LocalServer acting as proxy and waits until MediaStastic has pulled it. It
 * then checks setting lookups by dotted path, array index and default, catches two report requests
 * on a raw socket to check their query fields, and round-trips compress through GZIP. The second
 * test checks what Media returns from init, media file detection, duration and thumbnail creation
 * for fixed inputs.
 */
package com.alnolia.media;

import static com.alnolia.phone.testing.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.alnolia.phone.testing.LocalServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Every test that loads Media or MediaStastic (native libraries) lives here, in the default
 * configuration: the JVM lets only one class loader load a library.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Test
    public void pullsTheConfigThenReadsItAndSendsThePortalReports() throws Exception {
        try (LocalServer server = new LocalServer().asProxy()) {
            // The config points the event address at the local server, so reading that value back
            // shows the config was parsed.
            String events = server.url("/android-event-reports/");
            server.serve("/liveconf/config_android_com.alnolia.kkp_2.2.json", "application/json",
                    "{\"event\":{\"address\":\"" + events + "\"},\"player\":{\"buffer\":{\"min\":3}},"
                            + "\"servers\":[{\"host\":\"a\"},{\"host\":\"b\",\"port\":81}]}");
            Context context = RuntimeEnvironment.getApplication();
            MediaStastic.getInstance(context);
            // The pull completes asynchronously, so the test polls until the event address from
            // the served config can be read.
            waitFor(() -> events.equals(MediaStastic.getVPSettingString("event.address", 0, null)));
            // The pull goes to conf.live.example through the proxy, and its first request's query
            // must carry the os, product ID, version and a peerID parameter.
            String pull = server.requestsTo("conf.live.example").get(0).url;
            assertTrue(pull, pull.contains("?os=android&productID=com.alnolia.kkp&version=2.2&peerID="));

            // The index selects an array element along the path, and the last argument is the
            // default: servers[1] has port 81, servers[0] has none so 80 comes back, and
            // player.buffer.max is absent so 7 does.
            assertEquals(3, MediaStastic.getVPSettingInt("player.buffer.min", 0, 1));
            assertEquals(7, MediaStastic.getVPSettingInt("player.buffer.max", 0, 7));
            assertEquals(81, MediaStastic.getVPSettingInt("servers.port", 1, 80));
            assertEquals(80, MediaStastic.getVPSettingInt("servers.port", 0, 80));
            assertEquals("b", MediaStastic.getVPSettingString("servers.host", 1, "none"));
            assertEquals("none", MediaStastic.getVPSettingString("servers.name", 0, "none"));
            assertEquals(2, MediaStastic.getVPSettingArrayLength("servers"));
            // An object that is not an array reports length 0.
            assertEquals(0, MediaStastic.getVPSettingArrayLength("player.buffer"));

            // The reports' URL has no path (http://stats.example?u=...), which the JDK server
            // behind LocalServer cannot route: a bare socket takes them as the proxy.
            try (ServerSocket stats = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
                stats.setSoTimeout(10000);
                // Pointing http.proxyPort at this socket makes the next plain HTTP requests arrive
                // here as proxy requests, with the full URL in the request line.
                System.setProperty("http.proxyPort", String.valueOf(stats.getLocalPort()));
                MediaStastic.setValue("mLiveid", "L7");
                MediaStastic.setValue("mChannelid", "C3");
                MediaStastic.setValue("mUserid", "U9");
                MediaStastic.setValue("mPortalUrl", "portal.example/p?from=app&t=a b");
                MediaStastic.setValue("mRtmpUrl", "rtmp.example/s");
                MediaStastic.OnEvent(4001);
                MediaStastic.OnEvent(4002);
                // One request per event, read in order: the first has an empty u1 and the second
                // has quality, u17 carries 0 or 1, and u14 holds the user ID only in the first.
                for (int i = 0; i < 2; i++) {
                    String line = requestLine(stats);
                    assertTrue(line, line.startsWith("GET http://stats.example?u=livedata&u1=" + (i == 0 ? "&" : "quality&")));
                    // The values set above appear percent-encoded, so '/' becomes %2F, '?' %3F,
                    // '=' %3D, '&' %26 and the space %20.
                    assertTrue(line, line.contains("&u6=rtmp.example%2Fs&") && line.contains("&u12=C3&")
                            && line.contains("&u14=" + (i == 0 ? "U9" : "") + "&") && line.contains("&u15=L7&")
                            && line.contains("&u17=" + i + "&") && line.endsWith("&u19=portal.example%2Fp%3Ffrom%3Dapp%26t%3Da%20b HTTP/1.1"));
                }
            }
        }
        // compress gives the gzip bytes one char each: they gunzip back to the text
        byte[] zipped = MediaStastic.compress("u=livedata&u1=quality").getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("u=livedata&u1=quality",
                IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(zipped)), StandardCharsets.ISO_8859_1));
    }

    /**
     * Reads the request line and skips the headers up to the blank line, then answers 200 with an
     * empty body and Connection: close, so the client does not wait for more.
     */
    private static String requestLine(ServerSocket server) throws Exception {
        try (Socket socket = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line = in.readLine();
            while (!in.readLine().isEmpty()) {
            }
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
            return line;
        }
    }

    @Test
    public void mediaCallsRunThroughTheNativeStandIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // isMediaFile matches the extension regardless of case (.MP4) and ignores a query string
        // after .m3u8, and getDuration gives -1 for this path.
        assertFalse(Media.init(context));
        assertTrue(Media.isMediaFile(Uri.parse("file:///sdcard/movie.MP4")));
        assertTrue(Media.isMediaFile(Uri.parse("http://v.example/a.m3u8?k=1")));
        assertFalse(Media.isMediaFile(Uri.parse("file:///sdcard/notes.txt")));
        assertEquals(-1, Media.getDuration(Uri.parse("file:///sdcard/movie.mp4")));

        File dir = context.getCacheDir();
        File out = new File(dir, "thumb.jpg");
        // makeThumbnail returns false until the output file exists and true once it does, and it
        // returns false when the output path lies under a file rather than a directory.
        assertFalse(Media.makeThumbnail(Uri.parse("file:///sdcard/movie.mp4"), out, 96, 54, 0));
        assertTrue(out.createNewFile());
        assertTrue(Media.makeThumbnail(Uri.parse("file:///sdcard/movie.mp4"), out, 96, 54, 0));
        assertFalse(Media.makeThumbnail(Uri.parse("file:///sdcard/movie.mp4"), new File(out, "x.jpg"), 96, 54, 0));
    }
}
