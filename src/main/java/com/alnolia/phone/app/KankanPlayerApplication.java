package com.alnolia.phone.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import com.alnolia.phone.data.local.KankanDatabaseHelper;
import com.alnolia.phone.log.Logger;

public class KankanPlayerApplication extends Application {

    private static KankanPlayerApplication instance;

    private Handler mainHandler;

    public static KankanPlayerApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());

        AppHolder.getInstance().setContext(getApplicationContext());
        AppHolder.debugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // 本地数据库
        KankanDatabaseHelper.init(getApplicationContext());

        AppHolder.ready = true;
        Logger.log("KankanPlayerApplication", "application start completed");
    }

    /**
     * Runs the runnable on the main thread, after what is already queued there.
     */
    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Runs the runnable on the main thread: at once when called there, otherwise posted.
     */
    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Runs the runnable on the main thread (WebView calls from a bridge thread go here).
     */
    public void execute(Runnable runnable) {
        post(runnable);
    }
}
