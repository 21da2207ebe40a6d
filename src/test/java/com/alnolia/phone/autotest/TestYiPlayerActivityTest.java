package com.alnolia.phone.autotest;

import static com.alnolia.phone.testing.AppTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class TestYiPlayerActivityTest {

    /** Writes movieid.txt, starts the activity and idles until its test thread has written the workbook. */
    private static Sheet run(String movieIds) throws Exception {
        File sdCard = Environment.getExternalStorageDirectory();
        FileUtils.writeStringToFile(new File(sdCard, "movieid.txt"), movieIds, StandardCharsets.UTF_8);
        AppTests.resetSingletons();
        AppTests.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        TestYiPlayerActivity activity = Robolectric.buildActivity(TestYiPlayerActivity.class).setup().get();
        for (int i = 0; i < 1000 && activity.autoTestThread.isAlive(); i++) {
            activity.autoTestThread.join(20);
            idle();
        }
        assertFalse(activity.autoTestThread.isAlive());
        File[] sheets = sdCard.listFiles((dir, name) -> name.matches("playtimetest\\d+\\.xls"));
        assertEquals(1, sheets.length);
        Sheet sheet = Workbook.getWorkbook(sheets[0]).getSheet(0);
        assertTrue(sheets[0].delete());
        return sheet;
    }

    @Test
    public void playsEachMovieIdInTurnAndWritesTheTimesToTheWorkbook() throws Exception {
        List<DataSource> played = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        try (LocalServer server = new LocalServer().asProxy()) {
            server.serve("http://pad.video.example/android/episodes/0/301.json", "application/json",
                    "{\"episodes\":[{\"parts\":[{\"urls\":[{\"url\":\"http://v.example/301.mp4\",\"profile\":1}]}]}]}");

            // A line that is no number ends the run before anything plays; the workbook is still written.
            Sheet sheet = run("301\nend\n");
            assertEquals(1, sheet.getRows());
            assertEquals("TotalCost", sheet.getCell(8, 0).getContents());
            assertTrue(server.requests.isEmpty());

            // 302 has no episodes: it leaves no row. The last id is never played.
            sheet = run("301\n302\n303\n");
            assertEquals(2, server.requests.size());
            assertEquals(1, server.requestsTo("/episodes/0/302.json").size());
            assertEquals(DataSource.toDataSource("http://v.example/301.mp4"), played.get(0));
            assertEquals(2, sheet.getRows());
            assertEquals("301", sheet.getCell(1, 1).getContents());
            // Times: episodes loaded (absolute, then since the start), prepared, buffered, total.
            double episodes = ((NumberCell) sheet.getCell(3, 1)).getValue();
            double start = ((NumberCell) sheet.getCell(2, 1)).getValue() - episodes;
            double buffered = ((NumberCell) sheet.getCell(6, 1)).getValue();
            assertTrue(episodes >= 0 && episodes < 10000);
            assertEquals(buffered - start, ((NumberCell) sheet.getCell(8, 1)).getValue(), 0);
            assertTrue(buffered - start >= 10000);
        }
    }
}
