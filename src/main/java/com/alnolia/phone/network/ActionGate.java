/*
 * Gates a playback action on the current network. With no network it shows a toast and runs the
 * cancel callback. On wifi, during playback or once confirmed, it runs the action at once;
 * otherwise it asks in a dialog. Every public overload funnels into the private checkAndRun,
 * filling absent arguments with false or null. A confirmation sets mobileAllowed on the shared
 * singleton, so it holds for all callers until setMobileAllowed(false) is called.
 */
package com.alnolia.phone.network;

import android.app.Activity;
import android.content.DialogInterface;

import com.alnolia.phone.log.Logger;
import com.alnolia.phone.util.AppPreferences;
import com.alnolia.phone.util.SettingDialog;
import com.alnolia.phone.util.ToastUtil;

/**
 * 播放前的网络检查：wifi下直接执行；移动网络下若用户尚未确认（且设置中未允许移动网络播放），
 * 先弹框询问，确认后执行，取消则执行取消操作；无网络时提示用户。
 */
public class ActionGate {
    private static final String TAG = "ActionGate";

    private static final String DEFAULT_MESSAGE = "当前正在使用移动网络，继续播放将消耗流量，是否继续？";

    private static ActionGate instance;

    /** 本次移动网络下用户已确认播放 */
    private boolean mobileAllowed;

    public static synchronized ActionGate getInstance() {
        if (instance == null) {
            instance = new ActionGate();
        }
        return instance;
    }

    public boolean isMobileNetwork() {
        // Unknown-standard mobile (0) counts as mobile here too, since only no network and wifi
        // are excluded.
        int type = NetworkMonitor.getInstance().getNetworkType();
        return type != NetworkMonitor.TYPE_NONE && type != NetworkMonitor.TYPE_WIFI;
    }

    /** 用户已确认，或设置中允许移动网络播放 */
    public boolean isPlayConfirmed() {
        // Either source is enough: the in-memory confirmation from the dialog or the stored
        // preference.
        return mobileAllowed || AppPreferences.getInstance().isMobilePlay();
    }

    public void setMobileAllowed(boolean allowed) {
        mobileAllowed = allowed;
    }

    public void checkAndRun(Activity activity, int actionType, Runnable action) {
        checkAndRun(activity, actionType, false, action, null, null);
    }

    /**
     * @param inPlayback 已在播放中时不再询问
     */
    public void checkAndRun(Activity activity, int actionType, boolean inPlayback, Runnable action) {
        checkAndRun(activity, actionType, inPlayback, action, null, null);
    }

    public void checkAndRun(Activity activity, int actionType, Runnable action, Runnable cancel) {
        checkAndRun(activity, actionType, false, action, cancel, null);
    }

    /**
     * @param message 询问框的提示文字（String），null时用默认提示
     */
    public void checkAndRun(Activity activity, int actionType, Runnable action, Runnable cancel,
                            Object message) {
        checkAndRun(activity, actionType, false, action, cancel, message);
    }

    private void checkAndRun(Activity activity, int actionType, boolean inPlayback,
                             final Runnable action, final Runnable cancel, Object message) {
        // The network is read once per call, so every branch below sees the same type.
        int networkType = NetworkMonitor.getInstance().getNetworkType();
        Logger.debug(TAG, "checkAndRun actionType=" + actionType + ", networkType=" + networkType);
        if (networkType == NetworkMonitor.TYPE_NONE) {
            ToastUtil.showToast("网络连接不可用，请检查网络设置");
            run(cancel);
        } else if (networkType == NetworkMonitor.TYPE_WIFI || inPlayback || isPlayConfirmed()) {
            run(action);
        } else {
            // With no usable activity neither action nor cancel runs, so the caller gets no
            // callback at all.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            SettingDialog.SettingDialogBuilder builder = new SettingDialog.SettingDialogBuilder(activity);
            builder.setTitle("提示");
            // Any message that is not a String, including null, falls back to the default text.
            builder.setMessage(message instanceof String ? (String) message : DEFAULT_MESSAGE);
            builder.setPositiveButton("继续播放", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Set before running the action so that later checks during the action already
                    // count as confirmed.
                    setMobileAllowed(true);
                    run(action);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    run(cancel);
                }
            });
            SettingDialog dialog = builder.create();
            // 返回键关闭询问框同取消
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing by back key or outside touch runs cancel, just like the negative
                    // button.
                    run(cancel);
                }
            });
            dialog.show();
        }
    }

    /**
     * Null callbacks are ignored, which lets the overloads pass null for cancel.
     */
    private static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
