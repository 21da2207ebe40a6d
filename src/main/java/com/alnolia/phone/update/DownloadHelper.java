/*
 * Wraps FileDownloader for the update code. init sets the library up once per process, and
 * startDownload creates and starts a task that writes to destPath/destFile. init has to run before
 * startDownload, as UpdateManager's startDownload does. The task reports progress to the given
 * listener, which may be null.
 */
package com.alnolia.phone.update;

import android.content.Context;
import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

public class DownloadHelper
{
    private static boolean initialized = false;

    /**
     * The initialized flag and the synchronized method together make repeated or concurrent calls
     * set up the library only once.
     */
    public static synchronized void init(Context applicationContext)
    {
        if (!initialized)
        {
            FileDownloader.setup(applicationContext);
            FileDownloader.disableAvoidDropFrame();
            initialized = true;
        }
    }

    public static BaseDownloadTask startDownload(
            String downloadUrl, String destPath,
            String destFile,
            FileDownloadListener downloadListener)
    {
        BaseDownloadTask task = null;
        // If any of the three strings is empty, no task is made and null is returned. Otherwise
        // the task forces a fresh download even when the target file exists, retries up to 3
        // times, and sends progress callbacks at most every 100 ms.
        if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(destPath) && !TextUtils.isEmpty(destFile))
        {
            task = FileDownloader.getImpl()
                    .create(downloadUrl);
            task.setPath(destPath + File.separator + destFile);
            if (downloadListener != null)
            {
                task.setListener(downloadListener);
            }
            task.setForceReDownload(true)
                    .setAutoRetryTimes(3)
                    .setCallbackProgressMinInterval(100);
            task.start();
        }
        return task;
    }
}
