/*
 * Checks the timing run of TestYiPlayerActivity: movie ids go in through movieid.txt on external
 * storage, episode lists come from a local server acting as a proxy, and shadow media players play
 * each video. run starts one pass and returns the first sheet of the single playtimetest workbook
 * it leaves behind. The test then reads each row's timings and checks how the columns relate.
 */
package com.alnolia.phone.autotest;

import static com.alnolia.phone.testing.AppTests.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.alnolia.phone.testing.AppTests;
import com.alnolia.phone.testing.LocalServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class TestYiPlayerActivityTest {

    /** Writes movieid.txt, starts the activity and idles until its test thread has written the workbook. */
    private static Sheet run(String movieIds) throws Exception {
        File sdCard = Environment.getExternalStorageDirectory();
        FileUtils.writeStringToFile(new File(sdCard, "movieid.txt"), movieIds, StandardCharsets.UTF_8);
        // Singletons are reset so each run starts without state left from the one before.
        AppTests.resetSingletons();
        AppTests.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        TestYiPlayerActivity activity = Robolectric.buildActivity(TestYiPlayerActivity.class).setup().get();
        // Up to 1000 rounds: each waits at most 20 ms for the thread, then moves the main looper
        // on 20 ms so posted work, such as the players' scheduled events, gets run.
        for (int i = 0; i < 1000 && activity.autoTestThread.isAlive(); i++) {
            activity.autoTestThread.join(20);
            idleFor(20);
        }
        assertFalse(activity.autoTestThread.isAlive());
        // Exactly one workbook is expected; deleting it after reading leaves none behind for the
        // next run to find.
        File[] sheets = sdCard.listFiles((dir, name) -> name.matches("playtimetest\\d+\\.xls"));
        assertEquals(1, sheets.length);
        Sheet sheet = Workbook.getWorkbook(sheets[0]).getSheet(0);
        assertTrue(sheets[0].delete());
        return sheet;
    }

    @Test
    public void playsEachMovieIdInTurnAndWritesTheTimesToTheWorkbook() throws Exception {
        // each video shows its first frame 100 ms in, once (Robolectric posts a player's events
        // twice when it is started from onPrepared)
        Set<MediaPlayer> shown = ConcurrentHashMap.newKeySet();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Every source reports 60000 ms of duration and 0 ms of preparation delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleEventAtOffset(100, (mp, smp) -> {
                // add returns false for a player already seen, so the second posting of the event
                // is dropped.
                if (shown.add(mp)) {
                    smp.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            });
            return info;
        });
        try (LocalServer server = new LocalServer().asProxy()) {
            for (String id : new String[]{"9901", "9902", "9903"}) {
                // Each id's episode list holds one part with one URL; 9999 is left unserved.
                server.serve("http://pad.video.example/android/episodes/0/" + id + ".json", "application/json",
                        "{\"episodes\":[{\"parts\":[{\"urls\":[{\"url\":\"http://v.example/" + id
                                + ".mp4\",\"profile\":1}]}]}]}");
            }

            // A line that is no number ends the run before anything plays; the workbook is still written.
            Sheet sheet = run("9901\nend\n");
            // Only the header row is written, and column 8 of it is TotalCost.
            assertEquals(1, sheet.getRows());
            assertEquals("TotalCost", sheet.getCell(8, 0).getContents());
            // No request means the run stopped before fetching even the first id.
            assertTrue(server.requests.isEmpty());

            // Every id is tried once; 9999 has no episodes and leaves no row.
            sheet = run("9901\n9902\n9999\n9903\n");
            // Four requests, one per id, with 9903 fetched once; the rows are the header plus the
            // three ids that played.
            assertEquals(4, server.requests.size());
            assertEquals(1, server.requestsTo("/episodes/0/9903.json").size());
            assertEquals(4, sheet.getRows());
            Set<String> ids = new HashSet<>();
            for (int row = 1; row < 4; row++) {
                ids.add(sheet.getCell(1, row).getContents());
                // Times: episodes loaded, prepared, first frame (absolute, then each since the one before), total.
                double episodes = ((NumberCell) sheet.getCell(2, row)).getValue();
                // Column 3 is the time from the start to the episodes loading, so subtracting it
                // from column 2 gives the start. For example, episodes 1200 and column 3 at 200
                // give start 1000; prepared 1250 and first frame 1350 then need 50 in column 5,
                // 100 in column 7 and 350 in column 8.
                double start = episodes - ((NumberCell) sheet.getCell(3, row)).getValue();
                double prepared = ((NumberCell) sheet.getCell(4, row)).getValue();
                double buffered = ((NumberCell) sheet.getCell(6, row)).getValue();
                assertEquals(prepared - episodes, ((NumberCell) sheet.getCell(5, row)).getValue(), 0);
                assertEquals(buffered - prepared, ((NumberCell) sheet.getCell(7, row)).getValue(), 0);
                assertEquals(buffered - start, ((NumberCell) sheet.getCell(8, row)).getValue(), 0);
                assertTrue(start <= episodes && episodes <= prepared && prepared <= buffered);
                // A total under 10 s shows the wait ended at the first frame, which comes 100 ms
                // into playback.
                assertTrue("woken by the first frame", buffered - start < 10000);
            }
            assertEquals(new HashSet<>(Arrays.asList("9901", "9902", "9903")), ids);
        }
    }
}
