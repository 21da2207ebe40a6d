/*
 * Static helpers that read the display width and the status bar height from the context's
 * resources, and show a toast.
 */
package com.cyvolio.kankan.yiplayer;

import android.content.Context;
import android.widget.Toast;

/**
 * 屏幕相关工具
 */
public class ScreenUtil {

    /**
     * 屏幕宽度（像素，随当前方向）
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 状态栏高度（像素）
     */
    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's own status_bar_height dimension by name, then converts it to
        // pixels for this device's density.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * @param duration Toast.LENGTH_SHORT(0) 或 Toast.LENGTH_LONG(1)
     */
    public static void showToast(Context context, CharSequence message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
