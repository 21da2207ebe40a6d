package com.alnolia.phone.app;

import android.content.Context;

/**
 * Holds the application context and the app-wide start-up state.
 */
public class AppHolder {

    // 调试模式：可调试的安装包打开 WebView 调试
    public static boolean debugMode = false;
    // 应用启动完成
    public static volatile boolean ready = false;
    // 服务器时间(ms)，0 表示还没有取到
    public static long serverTime = 0;

    private static AppHolder instance;

    private Context context;

    private AppHolder() {
    }

    public static synchronized AppHolder getInstance() {
        if (instance == null) {
            instance = new AppHolder();
        }
        return instance;
    }

    void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Brings serverTime up to the current time. The app has no server clock of its own, so the
     * device clock stands in; callers that tick serverTime in between see it reset here.
     */
    public static void refreshServerTime() {
        serverTime = System.currentTimeMillis();
    }
}
