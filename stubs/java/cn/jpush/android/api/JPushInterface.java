// Stand-in for the JPush push SDK (cn.jpush.android.api.JPushInterface): an outside push service no
// registry serves. It receives no pushes; it only keeps, in its own preferences file, whether push is
// stopped, as stopPush / resumePush / isPushStopped report it.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    private static final String PREFS_NAME = "jpush_stand_in";
    private static final String KEY_STOPPED = "push_stopped";

    public static void stopPush(Context context) {
        setStopped(context, true);
    }

    public static void resumePush(Context context) {
        setStopped(context, false);
    }

    public static boolean isPushStopped(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_STOPPED, false);
    }

    private static void setStopped(Context context, boolean stopped) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_STOPPED, stopped).commit();
    }
}
