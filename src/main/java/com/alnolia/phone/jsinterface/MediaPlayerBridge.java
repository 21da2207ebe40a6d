/*
 * Exposes one JavaScript entry point, CallAndroid, through which web pages drive a native video
 * player. It parses a method name and a JSON argument object, dispatches to a private handler, and
 * returns a status string built by BridgeUtil. Player commands go straight to the
 * YiPlayerFragment, visibility changes are posted to the player container's thread, and episode
 * playback is forwarded as a Message to the activity's PlayHandler. SetListener and
 * TakeOverMediaControl store JavaScript function names and create the public listener fields; when
 * those listeners fire, each event becomes a javascript: URL loaded in the main or detail WebView.
 * The fragment, container and web views are injected through chained setters, and the calls that
 * need one of them return the error string while it is missing; PlayEpisodeList instead needs
 * playHandler to be set.
 */
package com.alnolia.phone.jsinterface;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.log.Logger;
import com.alnolia.phone.player.PlayerEngine;
import com.alnolia.phone.util.AppPreferences;
import com.cyvolio.kankan.yiplayer.MediaController;
import com.cyvolio.kankan.yiplayer.YiPlayerFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

public class MediaPlayerBridge {
    private static final String TAG = "MediaPlayerBridge";

    /**
     * Created lazily by getInstance; bridges built with the public constructor are separate
     * objects and are not stored here.
     */
    private static MediaPlayerBridge instance;

    public static final String JS_INTERFACE_ALIAS = "AppPlayer";

    /**
     * Accepts one or more JavaScript identifiers joined by dots, such as player.onPrepared or $cb.
     * It rejects any text with spaces, parentheses or quotes, because accepted names are
     * concatenated unquoted into javascript: URLs.
     */
    private static final Pattern CALLBACK_NAME_PATTERN =
            Pattern.compile("^[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*$");

    /**
     * Null returns false before reaching the matcher, and an empty string fails because the
     * pattern needs at least one character.
     */
    private static boolean isCallbackName(String name) {
        return name != null && CALLBACK_NAME_PATTERN.matcher(name).matches();
    }

    /**
     * Target WebView for id 1 in both SetListener and TakeOverMediaControl.
     */
    WebView mainWebView;
    /**
     * Every event callback is delivered to this WebView. One SetListener call therefore redirects
     * all previously registered listeners too, because they all read this field when the event
     * fires.
     */
    private WebView currentWebView;
    private String interfaceName;
    /**
     * Success string returned by every handler that accepts its request; it is fetched once, when
     * the bridge is constructed.
     */
    private String defaultReturnString;
    private YiPlayerFragment playerFragment;

    /**
     * JavaScript function names for each event. They are read when the event fires, so a new
     * registration changes the name even for a listener object created earlier.
     */
    private String preparedCallback;
    private String completionCallback;
    private String errorCallback;
    private String infoCallback;
    private String bufferingCallback;
    private String startCallback;
    private String pauseCallback;
    /**
     * Receives the PlayEpisodeList requests and must be set before that call is made.
     */
    private MainActivity.PlayHandler playHandler;
    private ViewGroup playerContainer;

    /**
     * Target WebView for id 2.
     */
    WebView detailWebView;

    private MediaPlayerBridge() {
        this.defaultReturnString = BridgeUtil.getDefaultReturnString();
    }

    /**
     * Creates the bridge on first use and returns that same object on every later call.
     */
    public static MediaPlayerBridge getInstance() {
        if (instance == null) {
            instance = new MediaPlayerBridge();
        }
        return instance;
    }

    /**
     * Returns this so the setters can be chained, e.g.
     * getInstance().setMainWebView(w).setPlayHandler(h).
     */
    public MediaPlayerBridge setMainWebView(WebView webView) {
        this.mainWebView = webView;
        return this;
    }

    public MediaPlayerBridge setDetailWebView(WebView webView) {
        this.detailWebView = webView;
        return this;
    }

    public MediaPlayerBridge setPlayHandler(MainActivity.PlayHandler playHandler) {
        this.playHandler = playHandler;
        return this;
    }

    /**
     * Builds an independent bridge bound to one WebView and handler; unlike the private
     * constructor, it also records the interface alias in interfaceName.
     */
    public MediaPlayerBridge(WebView webView, MainActivity.PlayHandler playHandler) {
        this.mainWebView = webView;
        this.interfaceName = JS_INTERFACE_ALIAS;
        this.playHandler = playHandler;
        this.defaultReturnString = BridgeUtil.getDefaultReturnString();
    }

    public MediaPlayerBridge setPlayerFragment(YiPlayerFragment playerFragment) {
        this.playerFragment = playerFragment;
        return this;
    }

    public YiPlayerFragment getPlayerFragment() {
        return this.playerFragment;
    }

    public MediaPlayerBridge setPlayerContainer(ViewGroup playerContainer) {
        this.playerContainer = playerContainer;
        return this;
    }

    /**
     * Page JavaScript reaches this through the WebView's JavaScript interface, which runs it on a
     * WebView-managed thread rather than the UI thread; that is why the handlers that touch views
     * post their work. Both arguments must be non-empty, and methodParams must be JSON object
     * text. For example, CallAndroid("SeekTo", "{\"position\":3000}") seeks to 3000. Empty
     * arguments or non-object text give the error string, and an unknown method name gives the
     * no-method string.
     */
    @JavascriptInterface
    public String CallAndroid(String methodName, String methodParams) {
        String returnString = "";

        if (!TextUtils.isEmpty(methodName) && !TextUtils.isEmpty(methodParams)) {
            try {
                JSONObject paramsJson = new JSONObject(methodParams);
                switch (methodName) {
                    case "SetListener":
                        returnString = setListener(paramsJson);
                        break;

                    case "SetPlayer":
                        // optString yields an empty string when operate is missing, and
                        // controlPlayer rejects that.
                        String operater = paramsJson.optString("operate");
                        returnString = controlPlayer(operater);
                        break;

                    case "GetPlayProgress":
                        returnString = getPlayProgress();
                        break;

                    case "SetVisible":
                        // A missing visible key reads as 0, which equals PLAYER_INVISIBLE, so an
                        // empty object requests hiding.
                        int visible = paramsJson.optInt("visible");
                        returnString = setPlayerVisible(visible);
                        break;

                    case "PlayEpisodeList":
                        returnString = playEpisodeList(paramsJson);
                        break;

                    case "SeekTo":
                        // A missing position reads as 0 and seeks to the start; seekTo rejects
                        // negative values.
                        int position = paramsJson.optInt("position");
                        returnString = seekTo(position);
                        break;

                    case "SetDefaultProfile":
                        returnString = setDefaultProfile(paramsJson);
                        break;

                    case "TakeOverMediaControl":
                        returnString = takeOverMediaControl(paramsJson);
                        break;
                    default:
                        returnString = BridgeUtil.getNoMethodReturnString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                returnString = BridgeUtil.getErrorReturnString();
            }
        } else {
            returnString = BridgeUtil.getErrorReturnString();
        }

        return returnString;
    }

    /**
     * Builds callback(first,second,third) and posts it to currentWebView's UI thread, because
     * loadUrl must be called on the WebView's thread. currentWebView is read again inside run, so
     * the script goes to whichever view SetListener selected last by the time the post executes.
     * The success string is returned as soon as the post is queued, not when the script runs. With
     * no callback name or no selected view, nothing is posted and the error string is returned.
     * Example: values 100, -5 and 2 with callback cb load javascript:cb(100,-5,2).
     */
    private String invokeJsCallback(final String callback, final int first, final int second, final int third) {
        String returnString = "";
        if (!TextUtils.isEmpty(callback) && currentWebView != null) {
            currentWebView.post(new Runnable() {
                @Override
                public void run() {
                    currentWebView.loadUrl("javascript:" + callback + "(" + first + "," + second + "," + third + ")");
                }
            });
            returnString = this.defaultReturnString;
        } else {
            returnString = BridgeUtil.getErrorReturnString();
        }
        return returnString;
    }

    /**
     * Single-value variant used for prepared, completion, start and pause events; e.g. duration
     * 90000 with callback app.onStart loads javascript:app.onStart(90000).
     */
    private String invokeJsCallback(final String callback, final int value) {

        String returnString = "";
        if (!TextUtils.isEmpty(callback) && currentWebView != null) {
            currentWebView.post(new Runnable() {
                public void run() {
                    currentWebView.loadUrl("javascript:" + callback + "(" + value + ")");
                }
            });
            returnString = this.defaultReturnString;
        } else {
            returnString = BridgeUtil.getErrorReturnString();
        }
        return returnString;
    }

    /**
     * Two-value variant used for buffering events, passing percent first and duration second, e.g.
     * javascript:cb(45,90000).
     */
    private String invokeJsCallback(final String callback, final int first, final int second) {
        String returnString = "";
        if (!TextUtils.isEmpty(callback) && currentWebView != null) {
            currentWebView.post(new Runnable() {
                @Override
                public void run() {
                    currentWebView.loadUrl("javascript:" + callback + "(" + first + "," + second + ")");
                }
            });
            returnString = this.defaultReturnString;
        } else {
            returnString = BridgeUtil.getErrorReturnString();
        }
        return returnString;
    }

    /**
     * webviewid 1 needs mainWebView and 2 needs detailWebView; any other id, or an unset view,
     * returns the error string. The selection is stored before listener and callback are checked,
     * so a request rejected below still changes where every existing callback is delivered.
     */
    private String setListener(JSONObject jsonObject) {
        // Set listener, first check webviewid
        Logger.log(TAG, "SetListener");

        int webviewid = jsonObject.optInt("webviewid");
        if (webviewid == 1 && this.mainWebView != null) {
            currentWebView = this.mainWebView;
        } else if (webviewid == 2 && this.detailWebView != null) {
            currentWebView = this.detailWebView;
        } else {
            return BridgeUtil.getErrorReturnString();
        }

        String returnString = "";

        String listener = jsonObject.optString("listener");
        String callback = jsonObject.optString("callback");
        // The callback must pass the dotted-identifier pattern because it is spliced unquoted into
        // the javascript: URL. Listener names below are matched case-sensitively.
        if (TextUtils.isEmpty(listener) || TextUtils.isEmpty(callback) || !isCallbackName(callback)) {
            return BridgeUtil.getErrorReturnString();
        }

        // An unknown listener name gives the no-method string, but the WebView selection made
        // above is kept.
        switch (listener) {
            case "onPrepared":
                returnString = setOnPreparedListener(callback);
                break;
            case "onCompletion":
                returnString = setOnCompletionListener(callback);
                break;
            case "onError":
                returnString = setOnErrorListener(callback);
                break;
            case "onInfo":
                returnString = setOnInfoListener(callback);
                break;
            case "onPlayBackBuffering":
                returnString = setOnPlayBackBufferingListener(callback);
                break;
            case "onStart":
                returnString = setOnStartListener(callback);
                break;
            case "onPause":
                returnString = setOnPauseListener(callback);
                break;

            default:
                returnString = BridgeUtil.getNoMethodReturnString();
        }
        return returnString;
    }

    /**
     * Stores the function name and replaces mOnPreparedListener with a new adapter that passes the
     * prepared duration to the page.
     */
    private String setOnPreparedListener(String callback) {
        String returnString = "";
        if (TextUtils.isEmpty(callback)) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            this.preparedCallback = callback;
            // A new object is created on every registration. Code that kept the previous listener
            // still reads preparedCallback when the event fires, so it calls the newest name as
            // well.
            mOnPreparedListener = new onPreparedListener() {
                @Override
                public void onPrepared(PlayerEngine mp, int duration) {
                    MediaPlayerBridge.this.invokeJsCallback(MediaPlayerBridge.this.preparedCallback, duration);
                }
            };
            returnString = this.defaultReturnString;
        }
        return returnString;
    }

    /**
     * Same pattern as the prepared listener; the page receives the duration passed to
     * onCompletion.
     */
    private String setOnCompletionListener(String callback) {
        String returnString = "";
        if (TextUtils.isEmpty(callback)) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            this.completionCallback = callback;
            mOnCompletionListener = new onCompletionListener() {
                @Override
                public void onCompletion(PlayerEngine mp, int duration) {
                    MediaPlayerBridge.this.invokeJsCallback(MediaPlayerBridge.this.completionCallback, duration);
                }
            };
            returnString = this.defaultReturnString;
        }
        return returnString;

    }

    /**
     * Forwards what, extra and errorLevel to the page as three arguments, in that order.
     */
    private String setOnErrorListener(String callback) {
        String returnString = "";
        if (TextUtils.isEmpty(callback)) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            this.errorCallback = callback;
            mOnErrorListener = new onErrorListener() {
                @Override
                public void onError(PlayerEngine mp, int what, int extra, int errorLevel) {
                    MediaPlayerBridge.this.invokeJsCallback(MediaPlayerBridge.this.errorCallback, what, extra, errorLevel);
                }
            };
            returnString = this.defaultReturnString;
        }
        return returnString;

    }

    /**
     * Same shape as the error listener; what, extra and infoLevel become the three arguments.
     */
    private String setOnInfoListener(String callback) {
        String returnString = "";
        if (TextUtils.isEmpty(callback)) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            this.infoCallback = callback;
            mOnInfoListener = new onInfoListener() {
                @Override
                public void onInfo(PlayerEngine mp, int what, int extra, int infoLevel) {
                    MediaPlayerBridge.this.invokeJsCallback(MediaPlayerBridge.this.infoCallback, what, extra, infoLevel);
                }
            };
            returnString = this.defaultReturnString;
        }
        return returnString;

    }

    /**
     * Buffering events forward percent and duration as two arguments.
     */
    private String setOnPlayBackBufferingListener(String callback) {
        String returnString = "";
        if (TextUtils.isEmpty(callback)) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            this.bufferingCallback = callback;
            mOnPlayBackBufferingListener = new onPlayBackBufferingListener() {
                @Override
                public void onPlayBackBuffering(PlayerEngine mp, int percent, int duration) {
                    MediaPlayerBridge.this.invokeJsCallback(MediaPlayerBridge.this.bufferingCallback, percent, duration);
                }
            };
            returnString = this.defaultReturnString;
        }
        return returnString;

    }

    /**
     * Unlike the listeners that take a PlayerEngine, the start listener receives only a duration,
     * which is passed on as one argument.
     */
    private String setOnStartListener(String callback) {
        String returnString = "";
        if (TextUtils.isEmpty(callback)) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            this.startCallback = callback;
            mOnStartListener = new OnStartListener() {
                @Override
                public void onStart(int duration) {
                    MediaPlayerBridge.this.invokeJsCallback(MediaPlayerBridge.this.startCallback, duration);
                }
            };
            returnString = this.defaultReturnString;
        }
        return returnString;

    }

    /**
     * Same pattern as onStart; the page receives the duration passed to onPause.
     */
    private String setOnPauseListener(String callback) {
        String returnString = "";
        if (TextUtils.isEmpty(callback)) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            this.pauseCallback = callback;
            mOnPauseListener = new OnPauseListener() {
                @Override
                public void onPause(int duration) {
                    MediaPlayerBridge.this.invokeJsCallback(MediaPlayerBridge.this.pauseCallback, duration);
                }
            };
            returnString = this.defaultReturnString;
        }
        return returnString;

    }

    /**
     * Maps operate to fragment calls: start resumes, pause pauses and stop stops and resets. A
     * missing fragment, an empty operate or any other word returns the error string. Matching is
     * case-sensitive, so "Start" fails.
     */
    private String controlPlayer(String operate) {
        String returnString = "";

        if (playerFragment == null || TextUtils.isEmpty(operate)) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            Logger.log(TAG, "SetPlayer : " + operate);

            switch (operate) {
                case "start":
                    playerFragment.resumePlayback();
                    returnString = this.defaultReturnString;
                    break;
                case "pause":
                    playerFragment.pausePlayback();
                    returnString = this.defaultReturnString;
                    break;
                case "stop":
                    playerFragment.stopAndReset();
                    returnString = this.defaultReturnString;
                    break;
                case "exit":
                    returnString = this.defaultReturnString;
                    break;
                default:
                    returnString = BridgeUtil.getErrorReturnString();
                    break;
            }
        }
        return returnString;
    }

    /**
     * Reads the fragment's current position and wraps it as {"code":0,"data":{"progress":N}}; e.g.
     * position 42000 returns {"code":0,"data":{"progress":42000}}. A missing fragment returns the
     * error string.
     */
    private String getPlayProgress() {
        String returnString = "";

        if (playerFragment == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            Logger.log(TAG, "GetPlayProgress");

            int progress = playerFragment.getCurrentPosition();
            try {
                JSONObject progressObject = new JSONObject();
                progressObject.put("progress", progress);

                JSONObject returnObject = new JSONObject();
                returnObject.put("code", 0);
                returnObject.put("data", progressObject);

                returnString = returnObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                returnString = BridgeUtil.getErrorReturnString();
            }
        }
        return returnString;
    }

    /**
     * Compares the request with the container's current visibility on the calling thread, then
     * posts the change to the container's UI thread. Asking for the state the container already
     * has returns the error string, and so does any value other than 0 or 1. For example,
     * visible=1 while the container is VISIBLE fails, and visible=1 while it is INVISIBLE or GONE
     * succeeds. Success means the change was queued, not that it has happened.
     */
    private String setPlayerVisible(int visible) {
        String returnString = "";

        if (playerContainer == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else if (visible == PLAYER_INVISIBLE && playerContainer.getVisibility() != View.INVISIBLE) {
            // Hiding happens only when a fragment exists and is in PORTRAIT mode; otherwise the
            // posted task does nothing, although the call has already returned the success string.
            // Playback is stopped and reset before the container is hidden.
            playerContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (playerFragment != null) {
                        if (playerFragment.getPlayMode() == MediaController.YiPlayMode.PORTRAIT) {
                            playerFragment.stopAndReset();

                            playerContainer.setVisibility(View.INVISIBLE);
                            Logger.log(TAG, "hide media player");
                        }
                    }
                }
            });
            returnString = this.defaultReturnString;
        } else if (visible == PLAYER_VISIBLE && playerContainer.getVisibility() != View.VISIBLE) {
            // Showing makes the container visible first and then resumes playback if a fragment is
            // set.
            playerContainer.post(new Runnable() {
                @Override
                public void run() {
                    playerContainer.setVisibility(View.VISIBLE);
                    if (playerFragment != null) {
                        playerFragment.resumePlayback();
                    }
                    Logger.log(TAG, "show media player");
                }
            });
            returnString = this.defaultReturnString;
        } else {
            // 已处于指定的可见状态，或参数无效
            returnString = BridgeUtil.getErrorReturnString();
        }
        return returnString;
    }

    public static final int DATA_SOURCE = 0;
    public static final int DATA_STREAM = 1;
    /**
     * Values of the visible key accepted by SetVisible.
     */
    public static final int PLAYER_INVISIBLE = 0;
    public static final int PLAYER_VISIBLE = 1;
    /**
     * Values of the type key in PlayEpisodeList; they are sent to the handler as message.what 1
     * and 0 respectively.
     */
    public static final int VIDEO_TYPE_VOD = 1;
    public static final int VIDEO_TYPE_OTHER = 2;

    /**
     * Validates the request and hands it to the activity's PlayHandler as a Message whose obj is a
     * Bundle with episodeList, position, analyticsTitle and analyticsUrl. The return value only
     * reports that the message was sent; playback itself happens in the handler. type must be 1 or
     * 2 and episodeList must be non-empty, otherwise the error string is returned. A missing
     * position defaults to 0.
     */
    private String playEpisodeList(JSONObject jsonObject) {
        String returnString = "";

        if (jsonObject == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            // 获取参数
            // type: 1点播；2其他
            int type = jsonObject.optInt("type");
            if (type != VIDEO_TYPE_VOD && type != VIDEO_TYPE_OTHER) {
                returnString = BridgeUtil.getErrorReturnString();
            } else {
                // Episode列表
                String episodeList = jsonObject.optString("episodeList");
                if (TextUtils.isEmpty(episodeList)) {
                    returnString = BridgeUtil.getErrorReturnString();
                } else {
                    // 当前播放的视频在列表中的位置
                    int position = jsonObject.optInt("position");

                    // 播放统计所需的标题
                    String analyticsTitle = jsonObject.optString("analyticsTitle");
                    // 播放统计所需的主地址
                    String analyticsUrl = jsonObject.optString("analyticsUrl");

                    // Missing analytics fields are replaced with fixed placeholder text, so the
                    // Bundle never carries empty strings for them.
                    if (TextUtils.isEmpty(analyticsTitle)) {
                        analyticsTitle = "analyticsTitle";
                    }
                    if (TextUtils.isEmpty(analyticsUrl)) {
                        analyticsUrl = "analyticsUrl";
                    }


                    // 字段都已根据需要得到，给主线程handler通知程序播放视频
                    Message message = playHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    // Only the non-VOD branch rewrites plus signs, e.g. x+y becomes x%2By; VOD
                    // lists are sent unchanged with what set to 1.
                    if (type == VIDEO_TYPE_VOD) {
                        message.what = 1;
                    } else if (type == VIDEO_TYPE_OTHER) {
                        // 将+号替换成%2B
                        episodeList = episodeList.replace("+", "%2B");
                        message.what = 0;
                    }

                    bundle.putString("episodeList", episodeList);
                    bundle.putInt("position", position);
                    bundle.putString("analyticsTitle", analyticsTitle);
                    bundle.putString("analyticsUrl", analyticsUrl);

                    // The Bundle travels in obj rather than through setData, so the handler must
                    // read it from message.obj.
                    message.obj = bundle;
                    playHandler.sendMessage(message);

                    returnString = this.defaultReturnString;
                }
            }

        }
        return returnString;
    }

    /**
     * Rejects negative positions and a missing fragment. 0 is accepted, and positive values reach
     * the fragment as given, with no comparison against the duration.
     */
    private String seekTo(int position) {
        String returnString = "";

        if (position < 0 || playerFragment == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            Logger.log(TAG, "SeekTo");
            playerFragment.seekTo(position);
            returnString = this.defaultReturnString;
        }

        return returnString;
    }

    /**
     * Saves the profile in AppPreferences as the default for playback. 0 is rejected, which also
     * covers a missing or non-numeric key because optInt returns 0 then; negative or large values
     * are stored as given.
     */
    private String setDefaultProfile(JSONObject jsonObject) {
        String returnString = "";

        if (jsonObject == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            int profile = jsonObject.optInt("profile");
            if (profile == 0) {
                returnString = BridgeUtil.getErrorReturnString();
            } else {
                // 设置默认的清晰度
                AppPreferences appPreferences = AppPreferences.getInstance();
                appPreferences.setPlayProfile(profile);
                returnString = this.defaultReturnString;
            }

        }
        return returnString;
    }

    /**
     * Registers the JavaScript functions to call when the player's retry or replay controls fire.
     * Each id must be 1 (main) or 2 (detail), and each callback must be a dotted identifier;
     * otherwise the error string is returned and any existing listener keeps its settings. The web
     * views are not checked here but looked up when the event fires.
     */
    private String takeOverMediaControl(JSONObject jsonObject) {
        String returnString = "";
        if (jsonObject == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            final int retryWebViewId = jsonObject.optInt("retryWebViewId");
            final int replayWebViewId = jsonObject.optInt("replayWebViewId");
            final String retryCallback = jsonObject.optString("retryCallback");
            final String replayCallback = jsonObject.optString("replayCallback");

            if ((retryWebViewId != 1 && retryWebViewId != 2) || (replayWebViewId != 1 && replayWebViewId != 2) || TextUtils.isEmpty(retryCallback) || TextUtils.isEmpty(replayCallback)
                    || !isCallbackName(retryCallback) || !isCallbackName(replayCallback)) {
                returnString = BridgeUtil.getErrorReturnString();
            } else {
                // The listener is created only once, and later calls update its fields, so a
                // reference held elsewhere stays current and sees each new registration.
                if (mMediaControlListener == null) {
                    mMediaControlListener = new MediaControlListener() {

                        @Override
                        public void onRetry() {
                            if (!TextUtils.isEmpty(this.retryCallback)) {
                                if (this.retryWebViewId == 1 && mainWebView != null) {
                                    mainWebView.loadUrl("javascript:" + this.retryCallback + "()");
                                } else if (this.retryWebViewId == 2 && detailWebView != null) {
                                    detailWebView.loadUrl("javascript:" + this.retryCallback + "()");
                                }
                            }
                        }

                        @Override
                        public void onReplay() {
                            if (!TextUtils.isEmpty(this.replayCallback)) {
                                if (this.replayWebViewId == 1 && mainWebView != null) {
                                    mainWebView.loadUrl("javascript:" + this.replayCallback + "()");
                                } else if (this.replayWebViewId == 2 && detailWebView != null) {
                                    detailWebView.loadUrl("javascript:" + this.replayCallback + "()");
                                }
                            }
                        }
                    };
                }
                // The setters run on every accepted call, including the first, because a new
                // listener starts with id 0 and a null callback, which onRetry and onReplay would
                // skip.
                mMediaControlListener.setRetryWebViewId(retryWebViewId);
                mMediaControlListener.setReplayWebViewId(replayWebViewId);
                mMediaControlListener.setRetryCallback(retryCallback);
                mMediaControlListener.setReplayCallback(replayCallback);
                returnString = this.defaultReturnString;
            }
        }

        return returnString;
    }

    // ------动作监听接口------------

    public interface onPreparedListener {
        void onPrepared(PlayerEngine mp, int duration);
    }

    public interface onCompletionListener {
        void onCompletion(PlayerEngine mp, int duration);
    }

    public interface onInfoListener {
        void onInfo(PlayerEngine mp, int what, int extra, int infoLevel);
    }

    public interface onErrorListener {
        void onError(PlayerEngine mp, int what, int extra, int errorLevel);
    }

    public interface onPlayBackBufferingListener {
        void onPlayBackBuffering(PlayerEngine mp, int percent, int duration);
    }

    public interface OnStartListener {
        void onStart(int duration);
    }

    public interface OnPauseListener {
        void onPause(int duration);
    }

    public interface OnMediaControlListener {
        void onRetry();

        void onReplay();
    }


    /**
     * Each field is null until its listener is registered through SetListener and is replaced by a
     * new object on every registration, so code that fires events must check for null.
     */
    public onPreparedListener mOnPreparedListener;
    public onCompletionListener mOnCompletionListener;
    public onErrorListener mOnErrorListener;
    public onInfoListener mOnInfoListener;
    public onPlayBackBufferingListener mOnPlayBackBufferingListener;
    public OnStartListener mOnStartListener;
    public OnPauseListener mOnPauseListener;
    /**
     * Null until the first accepted TakeOverMediaControl call; after that the same object is
     * reused.
     */
    public MediaControlListener mMediaControlListener;

    /**
     * Holds the ids and callback names that TakeOverMediaControl sets. It is abstract, so the
     * bridge supplies onRetry and onReplay; as an inner class, those methods can read the bridge's
     * web views.
     */
    public abstract class MediaControlListener implements OnMediaControlListener {

        /**
         * 1 selects mainWebView and 2 selects detailWebView; before being set the value is 0,
         * which matches neither, so the event is dropped.
         */
        protected int retryWebViewId;
        protected int replayWebViewId;
        protected String retryCallback;
        protected String replayCallback;

        public void setRetryWebViewId(int retryWebViewId) {
            this.retryWebViewId = retryWebViewId;
        }

        public void setReplayWebViewId(int replayWebViewId) {
            this.replayWebViewId = replayWebViewId;
        }

        public void setReplayCallback(String replayCallback) {
            this.replayCallback = replayCallback;
        }

        public void setRetryCallback(String retryCallback) {
            this.retryCallback = retryCallback;
        }
    }

    // --------------------Player Bridge end----------------------------

    // --------------------Cover image view start------------------

    ImageView coverImage;

    // ------------Cover image view end---------------
}
