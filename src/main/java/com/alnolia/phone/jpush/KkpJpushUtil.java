/*
 * Switches JPush delivery off and back on for the app, logging each change. Resuming first asks
 * whether push is stopped, so calling it while push is already running does nothing and logs
 * nothing.
 */
package com.alnolia.phone.jpush;

import android.content.Context;

import com.alnolia.phone.log.Logger;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送的开关（页面EnablePush）
 */
public class KkpJpushUtil {
    private static final String TAG = "KkpJpushUtil";

    public static void stopJpush(Context context) {
        JPushInterface.stopPush(context);
        Logger.info(TAG, "push stopped");
    }

    /** 推送已停止时才恢复 */
    public static void resumeJpush(Context context) {
        if (JPushInterface.isPushStopped(context)) {
            JPushInterface.resumePush(context);
            Logger.info(TAG, "push resumed");
        }
    }
}
