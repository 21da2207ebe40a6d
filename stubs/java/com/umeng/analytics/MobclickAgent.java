/*
 * Stand-in for umeng's analytics SDK (com.umeng.analytics.MobclickAgent): not the real SDK, which no registry
 * serves. Only the members the app calls; each event is written to android.util.Log instead of being sent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i(TAG, "onEvent " + eventId + " " + map);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
        Log.i(TAG, "onEventValue " + eventId + " " + map + " value=" + value);
    }
}
