/*
 * Sends each media broadcast to the application and checks the toast shown by the receiver
 * registered in the manifest, or that no toast is shown for eject and shared.
 */
package com.alnolia.phone.util;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.alnolia.phone.testing.AppTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SDCardMonitorTest {

    @Test
    public void eachMediaBroadcastShowsItsToast() {
        AppTests.resetSingletons();
        // Each row pairs an action with its expected toast text; null means no toast at all.
        String[][] cases = {{Intent.ACTION_MEDIA_BAD_REMOVAL, "SD卡被拔出！"}, {Intent.ACTION_MEDIA_EJECT, null},
                {Intent.ACTION_MEDIA_REMOVED, "SD卡已移除！"}, {Intent.ACTION_MEDIA_MOUNTED, "SD卡已插入！"},
                {Intent.ACTION_MEDIA_UNMOUNTED, "SD卡未安装！"}, {Intent.ACTION_MEDIA_UNMOUNTABLE, "SD卡未安装！"},
                {Intent.ACTION_MEDIA_SHARED, null}};
        for (String[] c : cases) {
            // Reset on every case so a toast from the previous action cannot satisfy a null
            // expectation.
            ShadowToast.reset();
            // the manifest's receiver gets it (Robolectric registers it by its actions alone, so no file: data)
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(c[0]));
            AppTests.idle();
            // The action serves as the failure message, naming the case that broke.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }
}
