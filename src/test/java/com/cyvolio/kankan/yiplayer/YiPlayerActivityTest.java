/*
 * Starts YiPlayerActivity with an intent whose PlayDataType picks what it plays: 1 loads an
 * episode list for the id and type extras, and 2 loads live show info. A LocalServer acting as a
 * proxy serves both. A media info provider records every source handed to a player, so tests can
 * assert what played and how many times. The live tests then move the clock forward to see the
 * show end, including while the activity is stopped.
 */
package com.cyvolio.kankan.yiplayer;

import static com.alnolia.phone.testing.AppTests.idleFor;
import static com.alnolia.phone.testing.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.alnolia.kkp.R;
import com.alnolia.phone.testing.AppTests;
import com.alnolia.phone.testing.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class YiPlayerActivityTest {

    /**
     * A CopyOnWriteArrayList, so the polling in waitFor can read it while the player code adds to
     * it.
     */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        AppTests.resetSingletons();
        AppTests.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // Each source lookup is recorded in played and reports a length of 60,000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    private static YiPlayerActivity start(int playDataType) {
        // Id 301 and type 2 make up the episodes/2/301.json path that the first test serves.
        Intent intent = new Intent().putExtra("PlayDataType", playDataType).putExtra("id", 301).putExtra("type", 2);
        // setup runs create through resume and returns the visible activity.
        return Robolectric.buildActivity(YiPlayerActivity.class, intent).setup().get();
    }

    private static String text(YiPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void episodesOfIdAndTypePlayTheFirstUrlAndNoneClosesTheActivity() throws Exception {
        // asProxy lets the server answer absolute urls for other hosts, so the app's api urls
        // reach it.
        try (LocalServer server = new LocalServer().asProxy()) {
            server.serve("http://pad.video.example/android/episodes/2/301.json", "application/json",
                    "{\"episodes\":[{\"title\":\"E1\",\"parts\":[{\"urls\":[{\"url\":\"http://v.example/e1.mp4\",\"profile\":1}]},"
                            + "{\"urls\":[{\"url\":\"http://v.example/e1b.mp4\",\"profile\":1}]}]},"
                            + "{\"title\":\"E2\",\"parts\":[{\"urls\":[{\"url\":\"http://v.example/e2.mp4\",\"profile\":1}]}]}]}");
            YiPlayerActivity activity = start(1);
            waitFor(() -> !played.isEmpty());
            // Only the first url of the first part of the first episode plays; the second part and
            // E2 have not started.
            assertEquals(DataSource.toDataSource("http://v.example/e1.mp4"), played.get(0));
            assertEquals(1, played.size());

            // The same url now answers 404 with an empty body; an activity started with nothing to
            // play must finish itself without playing anything new.
            server.serve("http://pad.video.example/android/episodes/2/301.json", 404, "text/plain", new byte[0]);
            YiPlayerActivity empty = start(1);
            waitFor(empty::isFinishing);
            assertEquals(1, played.size());
        }
    }

    @Test
    public void liveShowsThePreviewGoesOnAirPlaysTheStreamsThenEnds() throws Exception {
        try (LocalServer server = new LocalServer().asProxy()) {
            server.serve("/live/star/10013.json", "application/json",
                    "{\"status\":2,\"title\":\"Star\",\"description\":\"A show\",\"startTime\":\"2000/01/01 00:00:00\","
                            + "\"streams\":[{\"url\":\"http://live.example/s480.m3u8\",\"profile\":\"480\"},"
                            + "{\"url\":\"http://live.example/s720.m3u8\",\"profile\":\"720\"}]}");
            YiPlayerActivity activity = start(2);
            waitFor(() -> !played.isEmpty());
            // The live info comes from the api host with a timestamp query appended; only the
            // prefix is matched because the value changes on every request.
            assertTrue(server.requests.get(0).url.startsWith("http://api.movie.video.example/live/star/10013.json?timestamp="));
            // The first info is the preview: its start time is now, so the countdown runs out at once.
            assertTrue(text(activity, R.id.tv_live_desc), text(activity, R.id.tv_live_desc).matches("直播将在 .* 后开始，敬请期待"));
            assertEquals("直播中", text(activity, R.id.tv_live_state));
            assertEquals("A show", text(activity, R.id.tv_live_content_des));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_player_fragment).getVisibility());
            // Of the two streams, the one listed first (480) plays.
            assertEquals(DataSource.toDataSource("http://live.example/s480.m3u8"), played.get(0));

            // Five minutes on the clock move the show to its ended state and hide the player
            // container.
            idleFor(5 * 60 * 1000);
            assertEquals("直播结束", text(activity, R.id.tv_live_state));
            assertEquals("直播已结束，谢谢观看", text(activity, R.id.tv_live_desc));
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_player_fragment).getVisibility());
        }
    }

    @Test
    public void aLiveLoadCutOffByLeavingRunsAgainOnReturnAndTheShowEndsWhileAway() throws Exception {
        // The latch holds a task on AsyncTask's serial executor, so any load queued behind it
        // cannot run until the test counts down.
        CountDownLatch busy = new CountDownLatch(1);
        try (LocalServer server = new LocalServer().asProxy()) {
            server.serve("/live/star/10013.json", "application/json", "{\"title\":\"Star\",\"description\":\"A show\","
                    + "\"streams\":[{\"url\":\"http://live.example/s480.m3u8\",\"profile\":\"480\"}]}");
            // the live info load waits behind another task until the user has left
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            ActivityController<YiPlayerActivity> controller =
                    Robolectric.buildActivity(YiPlayerActivity.class, new Intent().putExtra("PlayDataType", 2)).setup();
            // The activity is stopped before the blocked load can run; after release, restart and
            // resume must still lead to playback of the stream.
            controller.pause().stop();
            busy.countDown();
            controller.restart().resume();
            waitFor(() -> !played.isEmpty());
            assertEquals(DataSource.toDataSource("http://live.example/s480.m3u8"), played.get(0));

            // Stopped again, the five-minute idle still ends the show, so the end timer keeps
            // running while the activity is away.
            controller.pause().stop();
            idleFor(5 * 60 * 1000);
            assertEquals("直播结束", text(controller.get(), R.id.tv_live_state));
        } finally {
            // Also released in finally, so a failed assertion leaves no task blocking the shared
            // serial executor for later tests.
            busy.countDown();
        }
    }
}
