/*
 * Gives web pages one JavaScript entry point, which takes a method name and a JSON argument
 * string. CallAndroid parses the JSON and routes it to one of six private handlers. Each handler
 * checks its required fields and queues the UI work on the application's runOnUiThread: a share
 * board, a platform share, an update check, the QR scanner or a retry dialog. It then returns at
 * once with a fixed reply from BridgeUtil: the success JSON, "undefined" for bad input, or "null"
 * for an unknown method. The retry dialog's positive button re-enters the scan handler with the
 * same arguments.
 */
package com.alnolia.phone.jsinterface;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.alnolia.kkp.R;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.app.KankanPlayerApplication;
import com.alnolia.phone.orc.QRCodeActivity;
import com.alnolia.phone.share.ShareManager;
import com.alnolia.phone.stats.EventParams;
import com.alnolia.phone.stats.StatsReporter;
import com.alnolia.phone.update.UpdateManager;
import com.alnolia.phone.util.CommonUtils;
import com.alnolia.phone.util.DpConverter;
import com.alnolia.phone.util.SettingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationBridge {

    public static final String JS_INTERFACE_ALIAS = "App";
    /**
     * The only web view ids scanQRCode accepts; the chosen id is passed on to QRCodeActivity as
     * the "webViewId" extra.
     */
    public static final int MAIN_WEBVIEW_ID = 1;
    public static final int DETAIL_WEBVIEW_ID = 2;
    private static ApplicationBridge sInstance;
    /**
     * Filled by the constructor. Every handler is an instance method, so it can only run after
     * instance() has built the object, and the field is set by then.
     */
    private static String successReturnString;

    private ApplicationBridge() {
        successReturnString = BridgeUtil.getDefaultReturnString();
    }

    /**
     * Created on the first call and reused on every later call.
     */
    public static ApplicationBridge instance() {
        if (sInstance == null) {
            sInstance = new ApplicationBridge();
        }
        return sInstance;
    }

    /**
     * Both arguments must be non-empty, and jsonString must parse as a JSON object; otherwise the
     * reply is "undefined". Method names must match exactly, including case: "share" falls to the
     * default branch and gets "null". Because the UI work runs later, a success reply means the
     * work was queued, not that it finished.
     */
    @JavascriptInterface
    public String CallAndroid(String methodName, String jsonString) {
        String responseJsonString = "";

        if (!TextUtils.isEmpty(methodName) && !TextUtils.isEmpty(jsonString)) {

            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                switch (methodName) {
                    case "ShowShareBoard":
                        responseJsonString = showShareBoard(jsonObject);
                        break;
                    case "Share":
                        responseJsonString = share(jsonObject);
                        break;
                    case "UpdateApp":
                        responseJsonString = updateApp(jsonObject);
                        break;
                    case "ScanQRCode":
                        responseJsonString = scanQRCode(jsonObject);
                        break;
                    case "ShowScanRetryDialog":
                        responseJsonString = showScanRetryDialog(jsonObject);
                        break;
                    case "LoadUrlInBrowser":
                        responseJsonString = loadUrlInBrowser(jsonObject);
                        break;
                    default:
                        responseJsonString = BridgeUtil.getNoMethodReturnString();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                responseJsonString = BridgeUtil.getErrorReturnString();
            }
        } else {
            responseJsonString = BridgeUtil.getErrorReturnString();
        }

        return responseJsonString;
    }


    /**
     * All four fields are required. optString yields an empty string for a missing key, so leaving
     * out any field, for example imgUrl, gives the error reply and shows no board.
     */
    private String showShareBoard(JSONObject jsonObject) {
        String responseJsonString = "";

        if (KankanPlayerApplication.getInstance() != null && jsonObject != null) {
            final String title = jsonObject.optString("title");
            final String text = jsonObject.optString("text");
            final String targetUrl = jsonObject.optString("targetUrl");
            final String imgUrl = jsonObject.optString("imgUrl");

            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(text)
                    && !TextUtils.isEmpty(targetUrl) && !TextUtils.isEmpty(imgUrl)) {
                KankanPlayerApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShareManager.getInstance().showShareBoard(title, text, targetUrl, imgUrl);
                    }
                });
                responseJsonString = successReturnString;
            } else {
                responseJsonString = BridgeUtil.getErrorReturnString();
            }
        } else {
            responseJsonString = BridgeUtil.getErrorReturnString();
        }


        return responseJsonString;
    }

    /**
     * A non-empty but unknown platform, such as "Weibo", still posts a runnable whose switch
     * matches nothing, and the call replies "null" rather than "undefined". The platform names in
     * the runnable's switch and in the reply switch below must stay the same four.
     */
    private String share(JSONObject jsonObject) {
        String responseJsonString = "";
        if (KankanPlayerApplication.getInstance() != null && jsonObject != null) {
            final String platform = jsonObject.optString("platform");
            final String title = jsonObject.optString("title");
            final String text = jsonObject.optString("text");
            final String targetUrl = jsonObject.optString("targetUrl");
            final String imgUrl = jsonObject.optString("imgUrl");

            if (!TextUtils.isEmpty(platform) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(text)
                    && !TextUtils.isEmpty(targetUrl) && !TextUtils.isEmpty(imgUrl)) {
                KankanPlayerApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (platform) {
                            case "WeChat":
                                ShareManager.getInstance().shareToWeChat(title, text, targetUrl, imgUrl);
                                break;
                            case "WeChat_Circle":
                                ShareManager.getInstance().shareToWeChatCircle(title, text, targetUrl, imgUrl);
                                break;
                            case "QQ":
                                ShareManager.getInstance().shareToQQ(title, text, targetUrl, imgUrl);
                                break;
                            case "QZone":
                                ShareManager.getInstance().shareToQZone(title, text, targetUrl, imgUrl);
                                break;
                        }
                    }
                });

                switch (platform) {
                    case "WeChat":
                    case "WeChat_Circle":
                    case "QQ":
                    case "QZone":
                        responseJsonString = successReturnString;
                        break;
                    default:
                        responseJsonString = BridgeUtil.getNoMethodReturnString();
                        break;
                }
            } else {
                responseJsonString = BridgeUtil.getErrorReturnString();
            }
        } else {
            responseJsonString = BridgeUtil.getErrorReturnString();
        }

        return responseJsonString;
    }

    /**
     * Only versionName and url are required. versionCode becomes 0 when absent, and description
     * may be empty. MainActivity is checked here, but the runnable reads it again when it runs on
     * the UI thread.
     */
    private String updateApp(JSONObject jsonObject) {
        String responseJsonString = "";
        if (jsonObject != null && KankanPlayerApplication.getInstance() != null && MainActivity.getInstance() != null) {
            final int versionCode = jsonObject.optInt("versionCode");
            final String versionName = jsonObject.optString("versionName");
            final String description = jsonObject.optString("description");
            final String url = jsonObject.optString("url");
            if (!TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(url)) {
                KankanPlayerApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateManager.getInstance().checkUpdate(MainActivity.getInstance(), versionCode, versionName, description, url);
                    }
                });
                responseJsonString = successReturnString;
            } else {
                responseJsonString = BridgeUtil.getErrorReturnString();
            }
        } else {
            responseJsonString = BridgeUtil.getErrorReturnString();
        }

        return responseJsonString;

    }

    /**
     * webViewId defaults to -1, so a missing key fails the check for 1 or 2. A callback is also
     * required. subHint is added only when majorHint is present: {"subHint":"x"} alone adds
     * neither extra. The scanner's result comes back to MainActivity under request code 100.
     */
    private String scanQRCode(JSONObject jsonObject) {
        String responseJsonString = "";
        if (jsonObject != null && KankanPlayerApplication.getInstance() != null && MainActivity.getInstance() != null) {
            final int webViewId = jsonObject.optInt("webViewId", -1);
            String callback = jsonObject.optString("callback");
            if ((webViewId == MAIN_WEBVIEW_ID || webViewId == DETAIL_WEBVIEW_ID) && !TextUtils.isEmpty(callback)) {
                final Intent intent = new Intent(MainActivity.getInstance(), QRCodeActivity.class);
                intent.putExtra("webViewId", webViewId);
                intent.putExtra("callback", callback);
                String majorHint = jsonObject.optString("majorHint");
                String subHint = jsonObject.optString("subHint");
                if (!TextUtils.isEmpty(majorHint)) {
                    intent.putExtra("majorHint", majorHint);
                    if (!TextUtils.isEmpty(subHint)) {
                        intent.putExtra("subHint", subHint);
                    }
                }

                KankanPlayerApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.getInstance().startActivityForResult(intent, 100);
                    }
                });
                responseJsonString = successReturnString;
            } else {
                responseJsonString = BridgeUtil.getErrorReturnString();
            }
        } else {
            responseJsonString = BridgeUtil.getErrorReturnString();
        }
        return responseJsonString;
    }

    /**
     * Never replies with an error over title or message, because empty values fall back to string
     * resources. jsonObject is final so that the click listener can hand the same arguments to
     * scanQRCode. That call checks webViewId and callback again and discards its reply, so a bad
     * argument makes the retry do nothing.
     */
    private String showScanRetryDialog(final JSONObject jsonObject) {
        String responseJsonString = "";
        if (jsonObject != null && KankanPlayerApplication.getInstance() != null && MainActivity.getInstance() != null) {
            String title = jsonObject.optString("title");
            String message = jsonObject.optString("message");
            if (TextUtils.isEmpty(title)) {
                title = DpConverter.getString(MainActivity.getInstance(), R.string.qr_code_scan_fail_tip_title);
            }
            if (TextUtils.isEmpty(message)) {
                message = DpConverter.getString(MainActivity.getInstance(), R.string.qr_code_scan_retry_tip_message);
            }
            final String dialogTitle = title;
            final String dialogMessage = message;
            KankanPlayerApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SettingDialog.SettingDialogBuilder builder = new SettingDialog
                            .SettingDialogBuilder(MainActivity.getInstance());
                    // One listener serves both buttons. Only the positive button starts a new
                    // scan, and either button dismisses the dialog.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                scanQRCode(jsonObject);
                            }
                            dialog.dismiss();
                        }
                    };
                    builder.setTitle(dialogTitle)
                            .setMessage(dialogMessage)
                            .setPositiveButton(R.string.qr_code_scan_fail_positive_button, listener)
                            .setNegativeButton(R.string.qr_code_scan_fail_negative_button, listener).create()
                            .show();
                }
            });
            responseJsonString = successReturnString;
        } else {
            responseJsonString = BridgeUtil.getErrorReturnString();
        }

        return responseJsonString;
    }

    /**
     * Unlike the other handlers, this one starts the activity on the calling thread, not through
     * runOnUiThread. Uri.parse does not check the text, so a url with no handling app ends in the
     * catch below.
     */
    private String loadUrlInBrowser(JSONObject jsonObject) {
        String responseJsonString = "";
        if (jsonObject != null && KankanPlayerApplication.getInstance() != null) {
            String url = jsonObject.optString("url");
            if (TextUtils.isEmpty(url)) {
                responseJsonString = BridgeUtil.getErrorReturnString();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().startActivity(intent);
                    } else {
                        if (KankanPlayerApplication.getInstance() != null) {
                            // Starting an activity from a non-activity context needs
                            // FLAG_ACTIVITY_NEW_TASK, so the flag is added only on the application
                            // fallback path.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            KankanPlayerApplication.getInstance().startActivity(intent);
                        } else {
                            return BridgeUtil.getErrorReturnString();
                        }
                    }
                } catch (ActivityNotFoundException e) {
                    // no installed app opens this url
                    e.printStackTrace();
                    return BridgeUtil.getErrorReturnString();
                }
                //stats:
                StatsReporter.getInstance().reportOuterUrl(url);
                // The analytics event needs MainActivity as its context, so it is skipped when no
                // activity instance exists, even though the url was opened.
                if (MainActivity.getInstance() != null) {
                    Map<String, String> params = new EventParams.EventParamsBuilder()
                            .put("app_version", CommonUtils.getVersionName())
                            .put("app_channel", CommonUtils.getChannel(MainActivity.getInstance()))
                            .put("url", url)
                            .build();
                    MobclickAgent.onEvent(MainActivity.getInstance(),
                            "app_pv_outer",
                            params);
                }

                responseJsonString = successReturnString;
            }
        } else {
            responseJsonString = BridgeUtil.getErrorReturnString();
        }

        return responseJsonString;
    }
}
