package com.alnolia.phone.update;

import android.content.Context;
import android.text.TextUtils;

import com.liulishuo.filedownloader.a_2;
import com.liulishuo.filedownloader.d;
import com.liulishuo.filedownloader.m;

import java.io.File;

public class DownloadHelper
{
    private static boolean initialized = false;

    public static synchronized void init(Context applicationContext)
    {
        if (!initialized)
        {
            m.a(applicationContext);
            m.b();
            initialized = true;
        }
    }

    public static a_2 startDownload(
            String downloadUrl, String destPath,
            String destFile,
            d downloadListener)
    {
        a_2 task = null;
        if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(destPath) && !TextUtils.isEmpty(destFile))
        {
            task = m.a()
                    .a(downloadUrl);
            task.a(destPath + File.separator + destFile);
            if (downloadListener != null)
            {
                task.a(downloadListener);
            }
            task.a(true)
                    .b(3)
                    .a(100);
            task.d();
        }
        return task;
    }
}
