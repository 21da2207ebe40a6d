/*
 * Downloads an APK through the system DownloadManager as a Service, separate from UpdateManager's
 * FileDownloader path. The first start command that carries an intent queues the "url" extra,
 * saving it to Downloads/apk/<last path segment> with a system notification. A receiver registered
 * for the service's lifetime waits for the completion broadcast with the matching id, finds the
 * file that was actually saved, opens the installer and stops the service.
 */
package com.alnolia.phone.update;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;

public class UpdateService extends Service
{

    private DownloadCompleteReceiver downloadReceiver;
    private String downloadUrl;

    private long downloadId;

    /**
     * Makes only the first start queue a download; repeated start commands while the service lives
     * create no duplicate.
     */
    private boolean started = false;
    private String fileName;

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        registerDownloadReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // a sticky service restarted by the system gets no intent
        if (!started && intent != null)
        {
            started = true;
            downloadUrl = intent.getStringExtra("url");
            // The id stays -1 when the URL is empty, in which case nothing is queued.
            downloadId = enqueueDownload(downloadUrl);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterDownloadReceiver();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private long enqueueDownload(String url)
    {
        long id = -1L;
        if (!TextUtils.isEmpty(url))
        {
            DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Uri downloadUri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            fileName = downloadUri.getLastPathSegment();
            // The path is relative to the public Downloads directory and named by the URL's last
            // segment, so .../v2/app.apk is saved as Downloads/apk/app.apk. The download shows a
            // notification while running and after it finishes, and it appears in the Downloads
            // app.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, File.separator + "apk" + File.separator + fileName);
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
            id = mgr.enqueue(request);
        }
        return id;
    }

    private String getApkDir()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "apk";
        }
        return getCacheDir().getAbsolutePath() + File.separator + "apk";
    }

    private void registerDownloadReceiver()
    {
        // Registered in onCreate, before any download can finish, and removed in onDestroy.
        downloadReceiver = new DownloadCompleteReceiver();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, filter);
    }

    private void unregisterDownloadReceiver()
    {
        if (downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
        }
    }

    private void installApk(String apkPath)
    {
        if (!TextUtils.isEmpty(apkPath))
        {
            File file = new File(apkPath);
            if (file.exists())
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
            {
                long completeId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // Completion broadcasts for any other id are ignored, and the service keeps
                // running.
                if (completeId == downloadId)
                {
                    // the file the download manager saved: another name when that one was taken
                    Cursor cursor = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE))
                            .query(new DownloadManager.Query().setFilterById(completeId));
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst())
                        {
                            String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // The local URI is turned into a file path for installApk, which skips
                            // a null path or a missing file. The service stops after a matching
                            // completion whether or not the installer opened.
                            installApk(localUri == null ? null : Uri.parse(localUri).getPath());
                        }
                        cursor.close();
                    }
                    stopSelf();
                }
            }
        }
    }
}
