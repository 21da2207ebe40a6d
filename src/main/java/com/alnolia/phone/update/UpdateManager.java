/*
 * Runs the in-app update flow. checkUpdate compares the server's version code with the installed
 * one and shows either an update dialog or an already-latest dialog. Accepting the update checks
 * the network type, asking the user first on mobile data, then downloads the APK with
 * FileDownloader into Downloads/apk. One shared listener mirrors download events into a single
 * notification and into the downloading and downloadRunning flags. On error or pause it registers
 * a connectivity receiver that resumes on Wi-Fi or asks again on mobile; on completion the
 * notification becomes an install action, the receiver is removed and the installer opens.
 */
package com.alnolia.phone.update;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.kkp.R;
import com.alnolia.phone.app.AppHolder;
import com.alnolia.phone.log.Logger;
import com.alnolia.phone.network.NetworkMonitor;
import com.alnolia.phone.stats.StatsReporter;
import com.alnolia.phone.stats.EventParams.EventParamsBuilder;
import com.alnolia.phone.util.CommonUtils;
import com.alnolia.phone.util.SettingDialog;
import com.alnolia.phone.util.ToastUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Map;

public class UpdateManager {
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Keeps registration of the one receiver idempotent and stops an unregister of a receiver that
     * was never registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Computed once when the class loads; the download target and both install paths are built
     * from it plus fileName.
     */
    private static final String apkDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "apk";
    private FileDownloadListener downloadListener;
    private NotificationManagerCompat notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * True from the first started callback until completion or a cancel on mobile data, so it
     * stays true while a download is paused or has failed.
     */
    private boolean downloading = false;

    /**
     * True only while a task is active (started or connected) and false after an error, a pause or
     * completion; resumeDownload requires downloading to be true and this to be false.
     */
    private boolean downloadRunning = false;

    /**
     * Kept so that resumeDownload can restart the same download after a connectivity change.
     */
    private String downloadUrl;

    /**
     * The last path segment of downloadUrl, for example app-2.1.apk from .../files/app-2.1.apk; it
     * names both the saved file and the notification title.
     */
    private String fileName;

    private static UpdateManager instance;

    private UpdateManager() {

    }

    /**
     * Creates the shared instance on first use, so the flags, listener and notification state last
     * across checks and dialogs.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public void checkUpdate(Context context, int versionCode,
                            String versionName, String description,
                            String downloadUrl) {
        // Only a strictly higher server code counts as an update: a server code of 42 against an
        // installed 42 shows the already-latest dialog.
        if (versionCode > CommonUtils.getVersionCode()) {
            showUpdateDialog(context, versionName, description, downloadUrl);
        } else {
            showLatestDialog(context);
        }
    }

    private void showUpdateDialog(final Context context, final String version,
                                  String description, final String url) {
        // Without a version name or URL no dialog is shown at all.
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(url)) {
            return;
        }
        String currentVersion = CommonUtils.getVersionName();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("当前版本：v").append(currentVersion).append("\n")
                .append("最新版本：v").append(version);

        View contentView = LayoutInflater.from(context).inflate(R.layout
                .update_dialog_content, null);
        TextView versionView = (TextView) contentView.findViewById(R.id.tv_version);

        versionView.setText(stringBuilder.toString());
        // With a description, the description block is shown and the version and tip texts are
        // left-aligned; without one the layout keeps its defaults.
        if (!TextUtils.isEmpty(description)) {
            LinearLayout descriptionLayout = (LinearLayout) contentView.findViewById(R.id.ll_description);
            TextView descriptionView = (TextView) contentView.findViewById(R.id.tv_description);
            TextView versionTip = (TextView) contentView.findViewById(R.id.tv_tip);
            descriptionView.setText(description);
            descriptionLayout.setVisibility(View.VISIBLE);
            versionView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            versionTip.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        final SettingDialog.SettingDialogBuilder
                settingDialogBuilder = new SettingDialog.SettingDialogBuilder(context);

        settingDialogBuilder.setTitle(R.string.update_check_dialog_title);
        settingDialogBuilder.setCustomView(contentView);
        settingDialogBuilder.setNegativeButton(R.string.update_check_dialog_negative_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        settingDialogBuilder.setPositiveButton(R.string.update_check_dialog_positive_button, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1: no network, 1: wifi, 0/2/3/4: mobile network
                        switch (NetworkMonitor.getInstance().getNetworkType()) {
                            case NetworkMonitor.TYPE_NONE:
                                showConfirmDialog(context, context.getString(R.string.main_no_network_tip_message), null,
                                        null, "确定", null);
                                break;
                            case NetworkMonitor.TYPE_WIFI:
                                // On Wi-Fi the download starts at once. The URL and file name are
                                // stored for later resumes, and the update is reported both to
                                // StatsReporter and as an analytics event.
                                downloadUrl = url;
                                fileName = Uri.parse(downloadUrl).getLastPathSegment();
                                startDownload(context, downloadUrl, fileName);
                                ToastUtil.showToast("正在下载，请稍后……");
                                StatsReporter.getInstance().reportUpdate(version);
                                reportUpdateEvent(context, version);
                                break;
                            case NetworkMonitor.TYPE_MOBILE_UNKNOWN:
                            case NetworkMonitor.TYPE_2G:
                            case NetworkMonitor.TYPE_3G:
                            case NetworkMonitor.TYPE_4G:
                                // On mobile data a confirm dialog comes first. Only its positive
                                // button starts the download; the negative button gets
                                // showConfirmDialog's default dismiss.
                                showConfirmDialog(context, "当前正在使用移动网络，是否在移动网络下更新？", "取消", null, "立即更新", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        downloadUrl = url;
                                        fileName = Uri.parse(downloadUrl).getLastPathSegment();
                                        startDownload(context, downloadUrl, fileName);
                                        ToastUtil.showToast("正在下载，请稍后……");
                                        StatsReporter.getInstance().reportUpdate(version);
                                        reportUpdateEvent(context, version);
                                        dialog.dismiss();
                                    }
                                });
                                break;
                            // Any other network type does nothing except close the dialog.
                            default:
                                break;
                        }
                        // The update dialog is closed in every case, before any confirm dialog it
                        // opened is answered.
                        dialog.dismiss();
                    }
                });
        Dialog dialog = settingDialogBuilder.create();
        dialog.show();
    }

    /**
     * Sends an "app_update" analytics event with the current version, the new version and the
     * channel.
     */
    private void reportUpdateEvent(Context context, String newVersionName){
        Map<String, String> extMap = new EventParamsBuilder()
                .put("cur_version", CommonUtils.getVersionName())
                .put("new_version", newVersionName)
                .put("cur_channel", CommonUtils.getChannel(context))
                .build();
        MobclickAgent.onEvent(context, "app_update", extMap);
    }

    private void showLatestDialog(Context context) {
        final SettingDialog.SettingDialogBuilder
                settingDialogBuilder = new SettingDialog.SettingDialogBuilder(context);

        settingDialogBuilder.setTitle(R.string.update_check_dialog_title);
        settingDialogBuilder.setMessage(R.string.update_check_dialog_already_latest);
        settingDialogBuilder.setPositiveButton(R.string.update_check_dialog_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = settingDialogBuilder.create();
        dialog.show();
    }

    private void showConfirmDialog(Context context, String message,
                                   String negativeButtonText,
                                   OnClickListener negativeButtonListener,
                                   String positiveButtonText,
                                   OnClickListener positiveButtonListener) {

        // Buttons with empty text are left out, and a button with text but no listener just
        // dismisses; the no-network prompt therefore shows only one dismissing positive button.
        SettingDialog.SettingDialogBuilder
                settingDialogBuilder = new SettingDialog.SettingDialogBuilder(context);
        settingDialogBuilder.setTitle("提示")
                .setMessage(message);

        if (!TextUtils.isEmpty(negativeButtonText)) {
            if (negativeButtonListener != null) {
                settingDialogBuilder.setNegativeButton(negativeButtonText, negativeButtonListener);
            } else {
                settingDialogBuilder.setNegativeButton(negativeButtonText,
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
            }
        }

        if (!TextUtils.isEmpty(positiveButtonText)) {
            if (positiveButtonListener != null) {
                settingDialogBuilder.setPositiveButton(positiveButtonText, positiveButtonListener);
            } else {
                settingDialogBuilder.setPositiveButton(positiveButtonText,
                        new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
            }
        }
        Dialog dialog = settingDialogBuilder.create();
        dialog.show();
    }

    private void startDownload(Context context, String url, String fileName) {
        // Does nothing while AppHolder has no context. FileDownloader is set up with the app
        // context, while the passed context goes to the listener for notifications, receiver
        // registration and installing.
        if (AppHolder.getInstance().getContext() != null) {
            DownloadHelper.init(AppHolder.getInstance().getContext());
            // The listener is made only once and keeps the context from the first call; later
            // downloads reuse it.
            ensureDownloadListener(context);
            DownloadHelper.startDownload(url, apkDir, fileName, downloadListener);
        }
    }

    private void resumeDownload(Context context) {
        // Restarts the stored download only when an update has begun, no task is running, and a
        // URL is known.
        if (downloading && !downloadRunning && !TextUtils.isEmpty(downloadUrl)) {
            startDownload(context, downloadUrl, fileName);
        }
    }

    private void ensureDownloadListener(final Context context) {
        if (downloadListener == null) {
            downloadListener = new FileDownloadListener() {
                @Override
                protected void pending(BaseDownloadTask task, int now, int total) {
                    Logger.debug("UpdateManager", "pending");
                    // The notification is created only for a download that has not started yet;
                    // when one resumes, the existing notification is kept.
                    if (!downloading) {
                        showDownloadNotification(context, fileName, "即将开始下载……");
                    }
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable ex) {
                    Logger.debug("UpdateManager", "error");
                    // After an error the download waits for connectivity: the notification says it
                    // is waiting for a network, and the receiver will try to resume.
                    downloadRunning = false;
                    updateNotificationText(fileName, "等待网络连接……");
                    registerConnectivityReceiver(context);
                }

                @Override
                protected void warn(BaseDownloadTask task) {
                    Logger.debug("UpdateManager", "warn");
                }

                @Override
                protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                    super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                    downloadRunning = true;
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    Logger.debug("UpdateManager", "completed");
                    // Order on completion: the flags are cleared, the notification becomes an
                    // install action, the receiver is removed, the installer opens, and
                    // FileDownloader's service is unbound if it is idle.
                    downloading = false;
                    downloadRunning = false;
                    showInstallNotification(context, fileName, "下载完成，点击安装！");
                    unregisterConnectivityReceiver(context);
                    installApk(context, apkDir + File.separator + fileName);
                    FileDownloader.getImpl().unBindServiceIfIdle();
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // The percentage is 1 + soFar × 100 / total, computed in long so that large
                    // byte counts cannot overflow int: 50 of 200 bytes shows 26.
                    Logger.debug("UpdateManager", "progress: " + (1 + 100L * soFarBytes / totalBytes) + "%");
                    updateNotificationProgress(100, (int) (1 + soFarBytes * 100L / totalBytes), fileName, "正在下载……");
                }

                @Override
                protected void blockComplete(BaseDownloadTask task) throws Throwable {
                    super.blockComplete(task);
                    // Passing max equal to progress removes the progress bar (see
                    // updateNotificationProgress).
                    updateNotificationProgress(100, 100, fileName, "正在下载");
                }

                @Override
                protected void started(BaseDownloadTask task) {
                    super.started(task);
                    // Only the first start resets the bar to 0; a resume keeps the notification as
                    // it is.
                    if (!downloading) {
                        updateNotificationProgress(100, 0, fileName, "正在下载……");
                    }
                    downloading = true;
                    downloadRunning = true;
                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    Logger.debug("UpdateManager", "paused");
                    // A pause is treated like an error: the download is marked not running and
                    // waits for a connectivity change to resume.
                    downloadRunning = false;
                    updateNotificationText(fileName, "暂停");
                    registerConnectivityReceiver(context);
                }
            };
        }
    }

    private void showDownloadNotification(Context context, String title, String text) {
        // A fresh builder and manager are created and posted under a fixed id; every later update
        // reuses that id, so it replaces this one notification.
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.jpush_notification_icon).setContentTitle(title).setContentText
                (text);
        notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(R.id.download_notification_id, notificationBuilder.build());
    }

    private void updateNotificationProgress(int max, int progress, String title, String text) {
        // Does nothing until showDownloadNotification has run. A progress equal to max clears the
        // bar instead of showing it full, and empty title or text keeps the previous value.
        if (notificationBuilder != null && notificationManager != null) {
            if (max != progress) {
                notificationBuilder.setProgress(max, progress, false);
            } else {
                notificationBuilder.setProgress(0, 0, false);
            }
            if (!TextUtils.isEmpty(title)) {
                notificationBuilder.setContentTitle(title);
            }
            if (!TextUtils.isEmpty(text)) {
                notificationBuilder.setContentText(text);
            }
            notificationManager.notify(R.id.download_notification_id, notificationBuilder.build());
        }
    }

    private void updateNotificationText(String title, String text) {
        if (notificationBuilder != null && notificationManager != null) {
            if (!TextUtils.isEmpty(title)) {
                notificationBuilder.setContentTitle(title);
            }
            if (!TextUtils.isEmpty(text)) {
                notificationBuilder.setContentText(text);
            }
            notificationManager.notify(R.id.download_notification_id, notificationBuilder.build());
        }
    }

    private void showInstallNotification(Context context, String title, String text) {
        // Clears the bar and attaches a one-shot PendingIntent that opens the APK with the
        // package-archive MIME type. Auto-cancel removes the notification when it is tapped, and
        // the notification id doubles as the request code.
        if (notificationBuilder != null && notificationManager != null) {
            notificationBuilder.setProgress(0, 0, false);
            if (!TextUtils.isEmpty(title)) {
                notificationBuilder.setContentTitle(title);
            }
            if (!TextUtils.isEmpty(text)) {
                notificationBuilder.setContentText(text);
            }

            File file = new File(apkDir + File.separator + fileName);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(context, R.id.download_notification_id, i, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(pi);
            notificationBuilder.setAutoCancel(true);

            notificationManager.notify(R.id.download_notification_id, notificationBuilder.build());
        }
    }

    private void cancelNotification() {
        // Dropping the builder and manager turns later progress and text updates into no-ops until
        // a new download notification is created.
        if (notificationManager != null) {
            notificationManager.cancel(R.id.download_notification_id);
            notificationBuilder = null;
            notificationManager = null;
        }
    }

    private void installApk(Context context, String apkPath) {
        // Skips a path that is empty or a file that does not exist. FLAG_ACTIVITY_NEW_TASK is
        // needed because the context may not be an Activity.
        if (!TextUtils.isEmpty(apkPath)) {
            File file = new File(apkPath);
            if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    private void registerConnectivityReceiver(Context context) {
        // The receiver object is created once, and receiverRegistered keeps repeated errors or
        // pauses from registering it again.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
        }
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterConnectivityReceiver(Context context) {
        // Unregisters only a receiver this manager registered, so completing a download that never
        // stalled is harmless.
        if (connectivityReceiver != null && receiverRegistered) {
            context.unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }
    }


    /**
     * Responds to connectivity broadcasts while a download is stalled. Wi-Fi resumes at once.
     * Mobile data asks the user: cancelling clears both flags, removes the notification and stops
     * listening, while continuing resumes. No network or any other type does nothing, so the
     * receiver keeps waiting.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                switch (NetworkMonitor.getInstance().getNetworkType()) {
                    case NetworkMonitor.TYPE_WIFI:
                        resumeDownload(context);
                        break;
                    case NetworkMonitor.TYPE_MOBILE_UNKNOWN:
                    case NetworkMonitor.TYPE_2G:
                    case NetworkMonitor.TYPE_3G:
                    case NetworkMonitor.TYPE_4G:
                        showConfirmDialog(context, "当前正在使用移动网络，是否在移动网络下继续下载更新？", "取消", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloading = false;
                                downloadRunning = false;
                                cancelNotification();
                                unregisterConnectivityReceiver(context);
                                dialog.dismiss();
                            }
                        }, "继续更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resumeDownload(context);
                                dialog.dismiss();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
