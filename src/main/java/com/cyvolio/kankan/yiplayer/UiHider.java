/*
 * Tracks whether the player UI is shown, and hides it after a fixed idle time by posting a delayed
 * Runnable on the anchor view. show() re-posts the timer and hide() cancels it. The visible flag
 * guards both, so the system bars' low-profile bit and the listener change only on a real
 * transition. start() marks the UI visible and arms the timer without notifying the listener, so
 * it is the expected first call.
 */
package com.cyvolio.kankan.yiplayer;

import android.app.Activity;
import android.view.View;

/**
 * 播放界面隐藏器：显示后若干秒无操作则隐藏（控制栏隐藏，系统栏变暗），显示状态变化时通知监听器
 */
public class UiHider {

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    private final Activity activity;
    private final View anchorView;
    private final long hideDelay; // 无操作后隐藏的时间（毫秒）
    private boolean visible;
    private VisibilityListener visibilityListener;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private UiHider(Activity activity, View anchorView, int seconds) {
        this.activity = activity;
        this.anchorView = anchorView;
        // Example: 5 seconds gives 5000 ms; the long literal keeps the multiplication in long
        // arithmetic.
        this.hideDelay = seconds * 1000L;
    }

    /**
     * @param anchorView 用于计时的视图
     * @param seconds    无操作多少秒后隐藏
     */
    public static UiHider create(Activity activity, View anchorView, int seconds) {
        return new UiHider(activity, anchorView, seconds);
    }

    /**
     * 开始：界面处于显示状态，无操作超时后隐藏
     */
    public void start() {
        visible = true;
        delayedHide();
    }

    /**
     * 显示界面并重新计时；每次用户操作时调用
     */
    public void show() {
        if (!visible) {
            visible = true;
            setSystemUiLowProfile(false);
            notifyVisibility();
        }
        delayedHide();
    }

    /**
     * 立即隐藏界面
     */
    public void hide() {
        // Cancels any pending timer first, so a manual hide leaves no timer behind.
        anchorView.removeCallbacks(hideRunnable);
        if (visible) {
            visible = false;
            setSystemUiLowProfile(true);
            notifyVisibility();
        }
    }

    public void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    private void delayedHide() {
        // Removing before posting keeps at most one pending hide, so each call restarts the full
        // delay.
        anchorView.removeCallbacks(hideRunnable);
        anchorView.postDelayed(hideRunnable, hideDelay);
    }

    private void setSystemUiLowProfile(boolean lowProfile) {
        View decorView = activity.getWindow().getDecorView();
        // Reads the current flags and toggles only the low-profile bit, so other system UI flags
        // already set are kept.
        int flags = decorView.getSystemUiVisibility();
        if (lowProfile) {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        decorView.setSystemUiVisibility(flags);
    }

    private void notifyVisibility() {
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visible);
        }
    }
}
