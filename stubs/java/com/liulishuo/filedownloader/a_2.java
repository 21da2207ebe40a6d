/*
 * Stand-in for the file downloader SDK's task (com.liulishuo.filedownloader.a_2): not the real library,
 * only what update/DownloadHelper calls: a(path), a(listener), the options a(boolean) / b(int) / a(int),
 * and d() to start. The file is fetched over HTTP (HttpURLConnection) on m's download thread into
 * path + ".temp" (a left-over part is continued with a Range request) and renamed to path when whole;
 * the listener (d) is called on the main thread.
 */
package com.liulishuo.filedownloader;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class a_2 {

    private final m downloader;
    private final String url;
    private String path;
    private d listener;
    // download again even when the file is already there
    private boolean forceReDownload;
    // how many times a failed download is tried again
    private int retryTimes;
    // least time between two progress callbacks, ms
    private int progressInterval;

    a_2(m downloader, String url) {
        this.downloader = downloader;
        this.url = url;
    }

    /** the file to write */
    public a_2 a(String path) {
        this.path = path;
        return this;
    }

    public a_2 a(d listener) {
        this.listener = listener;
        return this;
    }

    /** force re-download */
    public a_2 a(boolean forceReDownload) {
        this.forceReDownload = forceReDownload;
        return this;
    }

    /** retry times */
    public a_2 b(int retryTimes) {
        this.retryTimes = retryTimes;
        return this;
    }

    /** progress callback interval, ms */
    public a_2 a(int progressInterval) {
        this.progressInterval = progressInterval;
        return this;
    }

    /** start */
    public void d() {
        if (!downloader.begin(path)) {
            callBack(new Runnable() {
                @Override
                public void run() {
                    listener.d(a_2.this);
                }
            });
            return;
        }
        callBack(new Runnable() {
            @Override
            public void run() {
                listener.a(a_2.this, 0, 0);
            }
        });
        downloader.executor().execute(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
    }

    private void download() {
        callBack(new Runnable() {
            @Override
            public void run() {
                listener.a(a_2.this);
            }
        });
        File target = new File(path);
        Throwable error = null;
        if (forceReDownload || !target.exists()) {
            for (int i = 0; i <= retryTimes; i++) {
                try {
                    fetch(target);
                    error = null;
                    break;
                } catch (IOException e) {
                    error = e;
                }
            }
        }
        downloader.end(path);
        final Throwable ex = error;
        callBack(new Runnable() {
            @Override
            public void run() {
                if (ex != null) {
                    listener.a(a_2.this, ex);
                } else {
                    listener.c(a_2.this);
                }
            }
        });
    }

    private void fetch(File target) throws IOException {
        File temp = new File(path + ".temp");
        if (temp.getParentFile() != null) {
            temp.getParentFile().mkdirs();
        }
        long part = temp.exists() ? temp.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (part > 0) {
                connection.setRequestProperty("Range", "bytes=" + part + "-");
            }
            int code = connection.getResponseCode();
            final boolean isContinue = part > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            if (code != HttpURLConnection.HTTP_OK && !isContinue) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long soFar = isContinue ? part : 0;
            long length = connection.getContentLength();
            final long total = length < 0 ? -1 : soFar + length;
            final String etag = connection.getHeaderField("ETag");
            final long start = soFar;
            callBack(new Runnable() {
                @Override
                public void run() {
                    listener.a(a_2.this, etag, isContinue, (int) start, (int) total);
                }
            });

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp, isContinue);
            try {
                byte[] buffer = new byte[8192];
                long lastProgress = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    soFar += n;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastProgress >= progressInterval) {
                        lastProgress = now;
                        final long done = soFar;
                        callBack(new Runnable() {
                            @Override
                            public void run() {
                                listener.b(a_2.this, (int) done, (int) total);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (total >= 0 && soFar < total) {
                throw new IOException("connection closed at " + soFar + " of " + total + " bytes");
            }
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("cannot rename " + temp + " to " + target);
            }
            callBack(new Runnable() {
                @Override
                public void run() {
                    listener.b(a_2.this);
                }
            });
        } finally {
            connection.disconnect();
        }
    }

    private void callBack(Runnable callback) {
        if (listener != null) {
            downloader.post(callback);
        }
    }
}
