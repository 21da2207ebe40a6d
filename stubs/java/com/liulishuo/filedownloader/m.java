/*
 * Stand-in for the file downloader SDK's entry class (com.liulishuo.filedownloader.m): not the real library,
 * a small downloader with only what update/DownloadHelper and update/UpdateManager call.
 * a(Context) and b() set it up, a() is the instance, a(url) makes a task (a_2), d() lets the download
 * thread go once no task is running.
 */
package com.liulishuo.filedownloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class m {

    private static m instance;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private ExecutorService executor;

    // paths of the tasks now downloading
    private final Set<String> running = new HashSet<>();

    private m() {
    }

    /** set up: callbacks go to the context's main thread */
    public static void a(Context context) {
        a().mainHandler = new Handler(context.getMainLooper());
    }

    /** set up: starts the download thread */
    public static void b() {
        a().executor();
    }

    public static synchronized m a() {
        if (instance == null) {
            instance = new m();
        }
        return instance;
    }

    /** a task that downloads url */
    public a_2 a(String url) {
        return new a_2(this, url);
    }

    /** lets the download thread go when no task is running; the next task starts a new one */
    public synchronized void d() {
        if (running.isEmpty() && executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    synchronized boolean begin(String path) {
        return running.add(path);
    }

    synchronized void end(String path) {
        running.remove(path);
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
