/*
 * Drives the app update flow from start to finish. The page's UpdateApp call opens a version
 * dialog, and confirming it checks the network type. The file downloader then fetches the apk from
 * a local server, shows progress in a notification and finally starts an install intent for the
 * saved file. updateApp starts a fresh main activity on each call and binds the downloader's
 * separate-process service to it, so a test may call it more than once. The last test covers
 * UpdateService, which hands the url to the system DownloadManager and installs only when the
 * completion broadcast carries the id of its own download.
 */
package com.alnolia.phone.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.alnolia.kkp.R;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.jsinterface.ApplicationBridge;
import com.alnolia.phone.testing.AppTests;
import com.alnolia.phone.testing.LocalServer;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** UpdateApp as the page calls it (dialogs, download with notification, install), and UpdateService. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * MIME type of an apk; the local server serves the file with it and the install intent must
     * carry it.
     */
    private static final String APK = "application/vnd.android.package-archive";

    /**
     * Static, so every test in the class reuses one binder, created on first use, as the
     * downloader's own process would outlive each activity.
     */
    private static IBinder downloaderService;

    private MainActivity activity;

    /** The page calls App.UpdateApp: the dialog it opens. */
    private Dialog updateApp(int versionCode, String url) {
        // Each call replaces this field, so notifications() and the later assertions read from the
        // newest activity.
        activity = AppTests.startMain();
        // the downloader's own process (:filedownloader) lives on between the app's starts;
        // the system binds its service, declared in the manifest, as the downloader asks
        Intent service = new Intent(activity.getApplication(), FileDownloadService.SeparateProcessService.class);
        if (downloaderService == null) {
            downloaderService = Robolectric.buildService(FileDownloadService.SeparateProcessService.class)
                    .create().get().onBind(service);
        }
        // Maps the downloader's service intent to the shared binder, so its bindService call
        // connects without a real process.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service,
                service.getComponent(), downloaderService);
        ApplicationBridge app = AppTests.bridge(activity.getMainWebView(), "App");
        // The JSON mirrors what the page sends; only versionCode and url vary, and versionCode 1
        // is not treated as newer than the installed app.
        app.CallAndroid("UpdateApp", "{\"versionCode\":" + versionCode
                + ",\"versionName\":\"2.0.0\",\"description\":\"新功能\",\"url\":\"" + url + "\"}");
        // The latest dialog is either the update prompt or the "already latest" message, depending
        // on versionCode.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the text of a TextView in the dialog by id; a missing id gives a NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void updateOnWifiDownloadsTheApkWithProgressThenStartsItsInstall() throws Exception {
        // 300000 random bytes from seed 1 make a payload whose exact copy on disk proves the file
        // was saved unchanged, and the test expects at least one progress update before it
        // completes.
        byte[] apk = new byte[300000];
        new Random(1).nextBytes(apk);
        try (LocalServer server = new LocalServer()) {
            server.serve("/kkp-2.0.0.apk", 200, APK, apk);
            ShadowStatFs.registerStats("/", 1000, 1000, 1000); // the downloader checks for room first
            Dialog dialog = updateApp(2, server.url("/kkp-2.0.0.apk"));
            assertEquals("版本更新", text(dialog, R.id.title));
            assertEquals("当前版本：v1.0.0\n最新版本：v2.0.0", text(dialog, R.id.tv_version));
            assertEquals("新功能", text(dialog, R.id.tv_description));
            dialog.findViewById(R.id.positiveButton).performClick();

            // the download thread posts its callbacks to the main looper: run them one at a time
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Keeps the highest percent seen, because the notification is replaced and later reads
            // may already show the finished state.
            int progress = 0;
            Intent install = null;
            // Polls for up to 10 seconds of wall time. It runs one queued main-looper task when
            // one is pending, otherwise sleeps 10 ms so the download thread can post more, and
            // stops once an activity start (the install) is recorded.
            for (long end = System.currentTimeMillis() + 10000; install == null; ) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                if (main.isIdle()) {
                    Thread.sleep(10);
                } else {
                    main.runOneTask();
                }
                Notification n = notifications().getNotification(R.id.download_notification_id);
                // Counts only a notification whose maximum is 100; one without a determinate bar
                // reads 0 for EXTRA_PROGRESS_MAX and is skipped.
                if (n != null && n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 100) {
                    progress = Math.max(progress, n.extras.getInt(Notification.EXTRA_PROGRESS));
                }
                install = shadowOf(activity).getNextStartedActivity();
            }
            assertTrue("progress shown: " + progress, progress > 0);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals(APK, install.getType());
            File file = new File(install.getData().getPath());
            assertEquals("kkp-2.0.0.apk", file.getName());
            // The file named in the install intent must hold exactly the served bytes.
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            Notification done = notifications().getNotification(R.id.download_notification_id);
            assertEquals("下载完成，点击安装！", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // the downloader's progress for an apk of 30 MB, 25 MB in
            FileDownloadListener listener = ReflectionHelpers.getField(UpdateManager.getInstance(), "downloadListener");
            // The listener is taken from the UpdateManager singleton by reflection and fed sizes
            // far larger than the served file, with a null task.
            ReflectionHelpers.callInstanceMethod(listener, "progress", ClassParameter.from(BaseDownloadTask.class, null),
                    ClassParameter.from(int.class, 25000000), ClassParameter.from(int.class, 30000000));
            Notification late = notifications().getNotification(R.id.download_notification_id);
            // 25,000,000 of 30,000,000 is 83.33 %, so 84 shows the percentage is rounded up. It
            // also shows the multiplication does not wrap in int: 25,000,000 × 100 exceeds
            // Integer.MAX_VALUE, and a wrapped product would give a negative percent.
            assertEquals(84, late.extras.getInt(Notification.EXTRA_PROGRESS));
        }
    }

    @Test
    public void updateAsksFirstOnAMobileNetworkAndSaysSoWithoutNetwork() {
        // Nothing in this test serves that address; only the prompts matter here.
        Dialog dialog = updateApp(2, "http://127.0.0.1:9/kkp-2.0.0.apk");
        // The network changes after the dialog opens, so the type is checked when the user
        // confirms, not when UpdateApp is called.
        AppTests.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        dialog.findViewById(R.id.positiveButton).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("当前正在使用移动网络，是否在移动网络下更新？", text(ask, R.id.message));
        assertEquals("立即更新", text(ask, R.id.positiveButton));
        AppTests.idle();
        // With the mobile prompt still open and unanswered, no download notification exists yet.
        assertEquals(0, notifications().size());

        dialog = updateApp(2, "http://127.0.0.1:9/kkp-2.0.0.apk");
        // Type -1 is passed for the no-network case, which must give the unavailable message
        // instead of the mobile prompt.
        AppTests.setNetwork(-1, 0);
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals("当前网络不可用，请检查网络设置", text(ShadowDialog.getLatestDialog(), R.id.message));
    }

    @Test
    public void aDownloadThatFailsAsksOnAMobileNetworkUntilTheUserDeclines() throws Exception {
        Dialog dialog = updateApp(2, "http://127.0.0.1:9/kkp-2.0.0.apk");
        dialog.findViewById(R.id.positiveButton).performClick();
        // On Wi-Fi the download to an unserved address fails, and the notification switches to its
        // waiting-for-network text; the test waits for that text before changing networks.
        AppTests.waitFor(() -> notifications().getNotification(R.id.download_notification_id) != null
                && "等待网络连接……".equals(notifications().getNotification(R.id.download_notification_id)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        AppTests.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // The connectivity broadcast makes the waiting download check the network again; on mobile
        // it asks before going on.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTests.idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("当前正在使用移动网络，是否在移动网络下继续下载更新？", text(ask, R.id.message));
        // Declining must stop further prompts: after a second connectivity change, the same dialog
        // is still the latest one.
        ask.findViewById(R.id.negativeButton).performClick();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTests.idle();
        assertSame(ask, ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateAppWithAVersionNotHigherSaysItIsTheLatest() {
        // versionCode 1 is not above the installed version, so only the "already latest" message
        // shows.
        assertEquals("当前已是最新版本", text(updateApp(1, "http://127.0.0.1:9/kkp.apk"), R.id.message));
    }

    @Test
    public void updateServiceDownloadsTheUrlAndInstallsWhenThatDownloadCompletes() throws Exception {
        // Clears singleton state left by earlier tests before the service runs on the bare
        // application.
        AppTests.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        // the system restarts the sticky service with no intent: nothing to download, no crash
        Robolectric.buildService(UpdateService.class).create().get().onStartCommand(null, 0, 1);
        // Started with the url extra, the service enqueues a DownloadManager request, which the
        // shadow keeps at index 0.
        Robolectric.buildService(UpdateService.class,
                new Intent().putExtra("url", "http://pad.video.example/apk/kkp-2.0.0.apk")).create().startCommand(0, 1);
        // getRequest(0) reads the first request enqueued with the shadow, and that request's id is
        // 0.
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(0);
        assertEquals("http://pad.video.example/apk/kkp-2.0.0.apk", shadowOf(request).getUri().toString());
        // an apk of that name is left from an earlier update: the download manager saves this one under another
        File old = new File(shadowOf(request).getDestination().getPath());
        // Writes an old file at the requested path and moves the request's destination to a "-1"
        // name, as DownloadManager does when a name is taken.
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[] {9});
        File file = new File(old.getParentFile(), "kkp-2.0.0-1.apk");
        request.setDestinationUri(Uri.fromFile(file));
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        // Id 7 belongs to no download of this service, so no install may start.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        AppTests.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Id 0 matches the enqueued request; the install must point at the destination the request
        // now holds, not at the name first asked for.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        AppTests.idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        assertEquals(file.getAbsolutePath(), install.getData().getPath());
    }
}
