/*
 * Shares a title, text and link by sending a plain-text ACTION_SEND intent aimed at one target
 * app. showShareBoard lets the user pick one of four targets in a dialog on MainActivity and calls
 * the matching share method. Each share method builds the same intent through buildIntent and
 * narrows it to its target's package or activity. It then hands the intent to share, which starts
 * it from MainActivity and shows a toast when no matching app is installed. Every path does
 * nothing while MainActivity.getInstance() returns null.
 */
package com.alnolia.phone.share;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.log.Logger;
import com.alnolia.phone.util.ToastUtil;

/**
 * 分享：把标题、文字和链接交给对应平台的应用（ACTION_SEND），分享面板列出四个平台。
 */
public class ShareManager {

    private static final String TAG = "ShareManager";

    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String WECHAT_CIRCLE_ACTIVITY = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String QZONE_PACKAGE = "com.qzone";

    private static ShareManager instance;

    private ShareManager() {
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    public void showShareBoard(final String title, final String text, final String targetUrl, final String imgUrl) {
        // Without a live MainActivity there is no context for the dialog, so the call returns
        // without showing anything.
        if (MainActivity.getInstance() == null) {
            return;
        }
        String[] platforms = {"微信", "朋友圈", "QQ", "QQ空间"};
        new AlertDialog.Builder(MainActivity.getInstance())
                .setTitle("分享到")
                .setItems(platforms, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The which index follows the order of the platforms array, so reordering
                        // the labels means reordering these cases as well.
                        switch (which) {
                            case 0:
                                shareToWeChat(title, text, targetUrl, imgUrl);
                                break;
                            case 1:
                                shareToWeChatCircle(title, text, targetUrl, imgUrl);
                                break;
                            case 2:
                                shareToQQ(title, text, targetUrl, imgUrl);
                                break;
                            case 3:
                                shareToQZone(title, text, targetUrl, imgUrl);
                                break;
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void shareToWeChat(String title, String text, String targetUrl, String imgUrl) {
        Intent intent = buildIntent(title, text, targetUrl);
        intent.setPackage(WECHAT_PACKAGE);
        share(intent, "微信");
    }

    public void shareToWeChatCircle(String title, String text, String targetUrl, String imgUrl) {
        Intent intent = buildIntent(title, text, targetUrl);
        // Names an exact activity rather than only a package, so the intent can reach only that
        // one screen. If it is absent, share shows the not-installed toast with the same app name
        // as the plain share.
        intent.setComponent(new ComponentName(WECHAT_PACKAGE, WECHAT_CIRCLE_ACTIVITY));
        share(intent, "微信");
    }

    public void shareToQQ(String title, String text, String targetUrl, String imgUrl) {
        Intent intent = buildIntent(title, text, targetUrl);
        intent.setPackage(QQ_PACKAGE);
        share(intent, "QQ");
    }

    public void shareToQZone(String title, String text, String targetUrl, String imgUrl) {
        Intent intent = buildIntent(title, text, targetUrl);
        intent.setPackage(QZONE_PACKAGE);
        share(intent, "QQ空间");
    }

    private Intent buildIntent(String title, String text, String targetUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        // The subject and title extras carry the title, and EXTRA_TEXT repeats it with the text
        // and link, one per line, so targets that read only the text still get everything. A null
        // text or link shows up as the word "null".
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + text + "\n" + targetUrl);
        return intent;
    }

    /**
     * With a package or component set there is no chooser. When no matching activity exists,
     * startActivity throws ActivityNotFoundException, which becomes a toast naming appName.
     */
    private void share(Intent intent, String appName) {
        if (MainActivity.getInstance() == null) {
            return;
        }
        try {
            MainActivity.getInstance().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn(TAG, "share: " + e.getMessage());
            ToastUtil.showToast("未安装" + appName);
        }
    }
}
