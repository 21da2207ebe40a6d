/*
 * Closes the activity after five minutes with no call to onActivity. The constructor starts the
 * timer, each onActivity call restarts it, and shutdown cancels it so it no longer fires.
 */
package com.alnolia.phone.orc.decode;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码页闲置一段时间（5 分钟）没有扫到东西就关闭；每次扫到结果重新计时。
 */
public final class ScanSession {

    private static final long IDLE_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable finishTask;

    public ScanSession(final Activity activity) {
        finishTask = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        onActivity();
    }

    public void onActivity() {
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask, IDLE_DELAY_MS);
    }

    public void shutdown() {
        handler.removeCallbacks(finishTask);
    }
}
