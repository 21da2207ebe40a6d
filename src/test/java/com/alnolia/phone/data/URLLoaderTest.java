/*
 * Checks URLLoader against a local proxy server: an object comes back only when the response's
 * error code is 0, and loadObjectStatus reports that code, or -1 when nothing is served. A second
 * test checks OfflineAdInfo equality through a HashSet.
 */
package com.alnolia.phone.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alnolia.phone.data.local.OfflineAdInfo;
import com.alnolia.phone.testing.AppTests;
import com.alnolia.phone.testing.LocalServer;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class URLLoaderTest {

    @Test
    public void aResponseGivesItsDataOnlyWhenItsErrorCodeIsZero() throws Exception {
        AppTests.resetSingletons();
        try (LocalServer server = new LocalServer().asProxy()) {
            // Served as GBK-encoded script wrapped in a var assignment, so the loader must honour
            // the charset and find the JSON inside.
            server.serve("/ok.json", 200, "text/javascript; charset=GBK",
                    "var r = {\"apiVersion\":1,\"error\":{\"code\":0},\"data\":{\"episodes\":[{\"title\":\"剧集\"}]}};".getBytes("GBK"));
            server.serve("/bad.json", "application/json", "{\"apiVersion\":1,\"error\":{\"code\":3},\"data\":{\"episodes\":[]}}");
            Type type = new TypeToken<Response<EpisodeList>>() {
            }.getType();
            URLLoader loader = URLLoader.getInstance();
            EpisodeList list = loader.loadObject("http://pad.video.example/ok.json", type);
            assertEquals("剧集", list.episodes[0].title);
            // A served response with a nonzero code gives null from loadObject, while
            // loadObjectStatus returns the code itself.
            assertNull(loader.loadObject("http://pad.video.example/bad.json", type));
            assertEquals(3, loader.loadObjectStatus("http://pad.video.example/bad.json", type));
            // The path is requested on the same host as the others, but none.json has no entry.
            assertEquals(-1, loader.loadObjectStatus("http://pad.video.example/none.json", type));
        }
    }

    @Test
    public void adsOfOneMovieFileAndPartAreOneInAHashSet() {
        OfflineAdInfo a = new OfflineAdInfo();
        OfflineAdInfo b = new OfflineAdInfo();
        a.movieId = b.movieId = "301";
        a.fileUrl = b.fileUrl = "http://ad.example/a.mp4";
        a.partId = b.partId = 1;
        b.adTime = 15;
        // The two ads differ only in adTime, so a set of size 1 shows adTime is not part of their
        // equality.
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
    }
}
