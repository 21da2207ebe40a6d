/*
 * Colours the status bar with a colour darkened by an alpha value. From Lollipop the window paints
 * its own status bar. On KitKat the bar is made translucent, a coloured view of status bar height
 * is laid behind it in the decor view, and the content's root view is padded below it. Older
 * versions are left untouched, and only the KitKat path returns the view it added, so callers get
 * null elsewhere.
 */
package com.alnolia.phone.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class StatusBarUtil {

    public static View applyStatusBarColor(Activity activity, int color, int alpha) {
        View statusBarView = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The window must draw system bar backgrounds with the translucent flag cleared for
            // setStatusBarColor to take effect.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(blendColor(color, alpha));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            statusBarView = createStatusBarView(activity, color, alpha);
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            decorView.addView(statusBarView);
            // setContentView must have run first, since fitStatusBar reads the first child of the
            // content frame.
            fitStatusBar(activity);
        }

        return statusBarView;
    }

    public static View applyStatusBarColor(Activity activity, int color) {
        // Alpha 0 keeps the colour unchanged.
        return applyStatusBarColor(activity, color, 0);
    }

    private static View createStatusBarView(Activity activity, int color, int alpha) {
        // 绘制一个和状态栏一样高的矩形
        View statusBarView = new View(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(activity));
        statusBarView.setLayoutParams(layoutParams);
        statusBarView.setBackgroundColor(blendColor(color, alpha));
        return statusBarView;
    }

    /**
     * 使ContentView考虑 StatusView
     */
    private static void fitStatusBar(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup rootView = (ViewGroup) content.getChildAt(0);
        // fitsSystemWindows pads the root by the status bar height, so the content starts below
        // the added view.
        rootView.setFitsSystemWindows(true);
        rootView.setClipToPadding(true);
    }

    /**
     * 获取状态栏高度
     *
     * @param context context
     * @return 状态栏高度
     */
    private static int getStatusBarHeight(Context context) {
        // Reads the platform's own status_bar_height dimension by name from the android package.
        int resourceId = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * 计算状态栏颜色
     *
     * @param color RGB颜色值
     * @param alpha alpha值
     * @return 最终的状态栏颜色
     */
    private static int blendColor(int color, int alpha) {
        // Each RGB channel is scaled by 1 - alpha/255 and rounded, and the result is always fully
        // opaque; the input colour's own alpha byte is ignored. Example: 0x336699 with alpha 51
        // gives a factor of 0.8 and channels 41, 82 and 122.
        final float alphaFactor =  1f - (float)alpha / 0xff;
        return Color.argb((int) (0xff + 0.5), (int) (((color >> 16) & 0xff) * alphaFactor + 0.5),
              (int) (((color >> 8) & 0xff) * alphaFactor + 0.5),
              (int) ((color & 0xff) * alphaFactor + 0.5));
    }

}
