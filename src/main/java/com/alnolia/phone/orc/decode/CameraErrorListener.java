/*
 * Serves as both the click and the cancel listener of the camera-error dialog, and in either case
 * finishes the activity it was given, so the scan page closes whichever way the dialog goes away.
 */
package com.alnolia.phone.orc.decode;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 相机打不开的提示框：点按钮或取消都关闭扫码页。
 */
public final class CameraErrorListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activity;

    public CameraErrorListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
