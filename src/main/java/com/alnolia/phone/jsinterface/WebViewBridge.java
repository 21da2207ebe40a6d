/*
 * Connects JavaScript in three app web views (main, detail and function) to native code. Pages
 * call CallAndroid with a method name and a JSON string; it parses the JSON, dispatches to a
 * handler and answers with a BridgeUtil string (default, error or no-method) or, for
 * CanSkipWelcome, a JSON result. JavaScript interface calls arrive off the UI thread, so handlers
 * that touch a web view post the work to that view and return before it runs. GetPageContent and
 * SendResultToRequestWebView work as a pair: the first stores a target view and callback and loads
 * a page in the function view, and the second hands that page's text to the callback. The welcome
 * and init flags are set here from JavaScript and exposed through public getters and reset
 * methods.
 */
package com.alnolia.phone.jsinterface;

import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.app.KankanPlayerApplication;
import com.alnolia.phone.log.Logger;
import com.alnolia.phone.stats.EventParams;
import com.alnolia.phone.stats.StatsReporter;
import com.alnolia.phone.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the three web views and the state passed between calls, so each
 * JavaScript call works on the same fields.
 */
public class WebViewBridge {
    // js interface alias name
    public static final String JS_INTERFACE_ALIAS = "WebView";
    /**
     * Names accepted in GoBack's "webview" field; they are matched exactly, including case.
     */
    public static final String MAIN_WEBVIEW_NAME = "MainWebView";
    public static final String DETAIL_WEBVIEW_NAME = "DetailWebView";
    public static final String FUNCTION_WEBVIEW_NAME = "FunctionWebView";
    private static WebViewBridge instance;

    /**
     * Protected so the runnables in this package can load scripts into these views; each stays
     * null until its setter is called, and while it is null its handlers return the error string.
     */
    protected WebView mainWebView;
    protected WebView detailWebView;
    protected WebView functionWebView;
    // default return string
    protected String defaultReturnString = BridgeUtil.getDefaultReturnString();

    // javascript call back function name
    private String callbackName;
    // web view with the new content
    private WebView targetWebView;
    // new content want to inject
    private String resultContent;

    /**
     * Milliseconds since the epoch when main loading began; 0 means unset, and InitCompleted then
     * skips the load-cost report.
     */
    private long mainLoadStartTime;

    /**
     * Last user agent requested for each view; the posted task reads the field when it runs, so if
     * two requests come close together, both tasks apply the later value.
     */
    private String mainUserAgent;
    private String detailUserAgent;
    private String functionUserAgent;

    // web view to go back
    private WebView goBackWebView;

    /**
     * Set by InitCompleted and cleared only through resetInitCompleted.
     */
    private boolean initCompleted = false;

    /**
     * Stays at the default 3000 until WelcomeLoadCompleted sends a positive welcomeShowTime;
     * welcomeTimeSet records whether the page supplied one.
     */
    private int welcomeShowTime = 3000;
    private boolean welcomeTimeSet = false;
    /**
     * Set by WelcomeLoadCompleted and cleared by resetWLCompleted.
     */
    private boolean welcomeLoadCompleted = false;

    private WebViewBridge() {
        // prevent from instantiating
    }

    /**
     * Creates the shared bridge on the first call and returns that same instance afterwards.
     */
    public static WebViewBridge getInstance() {
        if (instance == null) {
            instance = new WebViewBridge();
        }
        return instance;
    }

    /**
     * Each setter returns the bridge so a caller can chain all three web views in one expression.
     */
    public WebViewBridge setMainWebView(WebView mainWebView) {
        this.mainWebView = mainWebView;
        return this;
    }

    public WebViewBridge setDetailWebView(WebView detailWebView) {
        this.detailWebView = detailWebView;
        return this;
    }

    public WebViewBridge setFunctionWebView(WebView functionWebView) {
        this.functionWebView = functionWebView;
        return this;
    }

    public int getWelcomeShowTime() {
        return welcomeShowTime;
    }

    public boolean isWelcomeTimeSet() {
        return welcomeTimeSet;
    }

    public void resetWelcomeTimeSet() {
        this.welcomeTimeSet = false;
    }

    public void setMainLoadStart(long startTime) {
        this.mainLoadStartTime = startTime;
    }

    public boolean isWLCompleted() {
        return welcomeLoadCompleted;
    }

    public void resetWLCompleted() {
        this.welcomeLoadCompleted = false;
    }

    /**
     * Call from js
     *
     * @param methodName js method name
     * @param msg        params of the method
     * @return method execute result
     */
    @JavascriptInterface
    public String CallAndroid(String methodName, String msg) {
        // Methods that take no parameters still need msg to be non-empty, valid JSON, because
        // parsing happens before dispatch; "{}" is enough.
        String returnString;

        if (TextUtils.isEmpty(methodName) || TextUtils.isEmpty(msg)) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            try {
                // Anything that is not a JSON object, such as "[]", throws JSONException here and
                // ends in the error branch below.
                JSONObject jsonObject = new JSONObject(msg);
                switch (methodName) {
                    case "SetVisible":
                        returnString = handleSetVisible(jsonObject);
                        break;
                    case "LoadUrl":
                        returnString = handleLoadUrl(jsonObject);
                        break;
                    case "SetUserAgent":
                        returnString = handleSetUserAgent(jsonObject);
                        break;
                    case "GoBack":
                        // GoBack picks its view by a name string, while the other handlers use a
                        // numeric webviewid.
                        returnString = goBack(jsonObject.optString("webview"));
                        break;
                    case "GetPageContent":
                        returnString = handleGetPageContent(jsonObject);
                        break;
                    case "ClearCache":
                        returnString = handleClearCache(jsonObject);
                        break;
                    case "InitCompleted":
                        returnString = handleInitCompleted();
                        break;
                    case "WelcomeLoadCompleted":
                        returnString = handleWelcomeLoadCompleted(jsonObject);
                        break;
                    case "CanSkipWelcome":
                        returnString = handleCanSkipWelcome();
                        break;
                    case "SkipWelcomePage":
                        returnString = handleSkipWelcomePage();
                        break;
                    // Unknown method names get the no-method string, not the error string.
                    default:
                        returnString = BridgeUtil.getNoMethodReturnString();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                returnString = BridgeUtil.getErrorReturnString();
            }
        }
        return returnString;
    }

    /**
     * State shared between GetPageContent and the code that later formats and delivers the page;
     * each new request overwrites it.
     */
    private boolean needFunctionFormat = false;
    private String formatMethod;
    private String pageNode;
    private String url;

    protected String handleGetPageContent(JSONObject jsonObject) {
        String returnString;

        if (jsonObject == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            // get in-parameter
            int webViewId = jsonObject.optInt("webviewid");
            WebView target;
            if (webViewId == 1) {
                target = mainWebView;
            } else if (webViewId == 2) {
                target = detailWebView;
            } else {
                return BridgeUtil.getErrorReturnString();
            }
            String pageUrl = jsonObject.optString("url");
            String node = jsonObject.optString("node");
            String callback = jsonObject.optString("callback");

            // check in-parameter
            if (functionWebView == null || TextUtils.isEmpty(pageUrl) || TextUtils.isEmpty(node) ||
                    TextUtils.isEmpty(callback)) {
                returnString = BridgeUtil.getErrorReturnString();
            } else {
                // The fields are written before the load is posted, so they are in place when the
                // function view reports back.
                targetWebView = target;
                formatMethod = jsonObject.optString("format");
                needFunctionFormat = !TextUtils.isEmpty(formatMethod);
                pageNode = node;
                callbackName = callback;
                url = pageUrl;
                // load url in function webview
                functionWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        functionWebView.loadUrl(url);
                    }
                });
                // The default string means the load was queued, not that the page loaded; the
                // content arrives later through SendResultToRequestWebView.
                returnString = defaultReturnString;
            }
        }
        return returnString;
    }

    /**
     * Getters over the state stored by handleGetPageContent; resetIsNeedFormat clears only the
     * format flag.
     */
    public boolean isNeedFunctionFormat() {
        return needFunctionFormat;
    }

    public void resetIsNeedFormat() {
        needFunctionFormat = false;
    }

    public String getFormatMethod() {
        return formatMethod;
    }

    public String getPageNode() {
        return pageNode;
    }

    /**
     * Call from function webview
     *
     * @param text new content
     */
    @JavascriptInterface
    public void SendResultToRequestWebView(final String text) {
        // check input parameter and get the content
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // The text is kept in resultContent and passed to the callback as a JavaScript string
        // literal.
        resultContent = text;
        Logger.debug("WebViewBridge", "text size = " + text.length());

        // Nothing is delivered until a GetPageContent request has set a target view and callback;
        // the pair from the latest request receives the text.
        if (targetWebView != null && !TextUtils.isEmpty(callbackName)) {
            // each result goes with the view and callback of its own time, even if another comes before the post runs
            final WebView target = targetWebView;
            final String callback = callbackName;
            target.post(new Runnable() {
                @Override
                public void run() {
                    target.loadUrl("javascript:" + callback +
                            "(" + toJsStringLiteral(text) + ")");
                }
            });
        }
    }

    /**
     * Builds a single-quoted JavaScript literal. Only ASCII letters, digits and spaces are kept as
     * they are, and each other char is written as backslash, u and four hex digits, so quotes,
     * backslashes and line breaks stay inside the literal. Example: in it's, the apostrophe has
     * code 0x27 and becomes backslash u 0027, which gives an 11-char literal including the quotes.
     */
    private static String toJsStringLiteral(String value) {
        // The initial capacity is only a guess; the builder grows when escapes make the result
        // longer.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A Java char is 16 bits, so a character outside the Basic Multilingual Plane arrives
            // as two surrogates and becomes two escapes, which JavaScript reads back as one
            // character.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                // toHexString gives one to four lowercase digits for a char, and the loop pads it
                // on the left with zeros; a tab (9) becomes 0009.
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Set whether the webview is visible or not
     *
     * @param jsonObject params contain webview id and visible parameter
     * @return execute result
     */
    private String handleSetVisible(JSONObject jsonObject) {
        String returnString;
        if (jsonObject == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            // A missing visible key reads as 0, which means a request to hide.
            int webViewId = jsonObject.optInt("webviewid");
            int visible = jsonObject.optInt("visible");
            switch (webViewId) {
                case 1:
                    returnString = setMainVisible(visible);
                    break;
                case 2:
                    returnString = setDetailVisible(visible);
                    break;
                case 3:
                    returnString = setFunctionVisible(visible);
                    break;
                default:
                    // An unknown or missing webviewid gets the no-method string here, while
                    // SetUserAgent answers the same case with the error string.
                    returnString = BridgeUtil.getNoMethodReturnString();
                    break;
            }
        }
        return returnString;
    }

    /**
     * Accepts only 1 (show) and 0 (hide), and only when the view is not already in that state.
     * Visible 1 on a VISIBLE view, or any other value such as 2, returns the error string and
     * posts nothing. An INVISIBLE view counts as not GONE, so 0 moves it to GONE.
     */
    protected String setMainVisible(int visible) {
        String returnString;
        if (mainWebView == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            if (visible == 1 && mainWebView.getVisibility() != View.VISIBLE) {
                mainWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mainWebView.setVisibility(View.VISIBLE);
                    }
                });
            } else if (visible == 0 && mainWebView.getVisibility() != View.GONE) {
                mainWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mainWebView.setVisibility(View.GONE);
                    }
                });
            } else {
                return BridgeUtil.getErrorReturnString();
            }
            returnString = defaultReturnString;
        }
        return returnString;
    }

    /**
     * Same rules as setMainVisible, applied to the detail view.
     */
    protected String setDetailVisible(int visible) {
        String returnString;
        if (detailWebView == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            if (visible == 1 && detailWebView.getVisibility() != View.VISIBLE) {
                detailWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        detailWebView.setVisibility(View.VISIBLE);
                    }
                });
            } else if (visible == 0 && detailWebView.getVisibility() != View.GONE) {
                detailWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        detailWebView.setVisibility(View.GONE);
                    }
                });
            } else {
                return BridgeUtil.getErrorReturnString();
            }
            returnString = defaultReturnString;
        }
        return returnString;
    }

    /**
     * Same rules as setMainVisible, applied to the function view.
     */
    protected String setFunctionVisible(int visible) {
        String returnString;
        if (functionWebView == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            if (visible == 1 && functionWebView.getVisibility() != View.VISIBLE) {
                functionWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        functionWebView.setVisibility(View.VISIBLE);
                    }
                });
            } else if (visible == 0 && functionWebView.getVisibility() != View.GONE) {
                functionWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        functionWebView.setVisibility(View.GONE);
                    }
                });
            } else {
                return BridgeUtil.getErrorReturnString();
            }
            returnString = defaultReturnString;
        }
        return returnString;
    }

    /**
     * Load url with webview according to webview id
     *
     * @param jsonObject params contain webview id and url
     * @return execute result
     */
    private String handleLoadUrl(JSONObject jsonObject) {
        String returnString;
        if (jsonObject == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            int webViewId = jsonObject.optInt("webviewid");
            // A missing url gives an empty string, which each load method rejects with the error
            // string.
            String url = jsonObject.optString("url");
            switch (webViewId) {
                case 1:
                    returnString = loadMainUrl(url);
                    break;
                case 2:
                    returnString = loadDetailUrl(url);
                    break;
                case 3:
                    returnString = loadFunctionUrl(url);
                    break;
                default:
                    returnString = BridgeUtil.getNoMethodReturnString();
                    break;
            }
        }
        return returnString;
    }

    /**
     * Posts the load so it runs on the view's thread; the default string it returns only confirms
     * the load was queued.
     */
    protected String loadMainUrl(final String url) {
        String returnString;
        if (TextUtils.isEmpty(url) || mainWebView == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            mainWebView.post(new Runnable() {
                @Override
                public void run() {
                    mainWebView.loadUrl(url);
                }
            });
            returnString = defaultReturnString;
        }
        return returnString;
    }

    /**
     * Same checks and posting as loadMainUrl, for the detail view.
     */
    protected String loadDetailUrl(final String url) {
        String returnString;
        if (TextUtils.isEmpty(url) || detailWebView == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            detailWebView.post(new Runnable() {
                @Override
                public void run() {
                    detailWebView.loadUrl(url);
                }
            });
            returnString = defaultReturnString;
        }
        return returnString;
    }

    /**
     * Same checks and posting as loadMainUrl, for the function view.
     */
    protected String loadFunctionUrl(final String url) {
        String returnString;
        if (TextUtils.isEmpty(url) || functionWebView == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            functionWebView.post(new Runnable() {
                @Override
                public void run() {
                    functionWebView.loadUrl(url);
                }
            });
            returnString = defaultReturnString;
        }
        return returnString;
    }

    /**
     * Set user agent of the webview
     *
     * @param jsonObject params contain webview id and user agent
     * @return execute result
     */
    protected String handleSetUserAgent(JSONObject jsonObject) {
        String returnString;

        if (jsonObject == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            int webViewId = jsonObject.optInt("webviewid");
            // optString gives an empty string when useragent is missing, and WebSettings treats an
            // empty user agent as a request for the system default.
            String userAgent = jsonObject.optString("useragent");

            switch (webViewId) {
                case 1:
                    returnString = setMainUserAgent(userAgent);
                    break;
                case 2:
                    returnString = setDetailUserAgent(userAgent);
                    break;
                case 3:
                    returnString = setFunctionUserAgent(userAgent);
                    break;
                default:
                    // Unknown ids get the error string here, not the no-method string.
                    returnString = BridgeUtil.getErrorReturnString();
                    break;
            }
        }
        return returnString;
    }

    /**
     * The value is stored even when the view is null and the error string is returned.
     */
    private String setMainUserAgent(String ua) {
        mainUserAgent = ua;
        String returnString;
        if (mainWebView != null) {
            mainWebView.post(new Runnable() {
                @Override
                public void run() {
                    mainWebView.getSettings().setUserAgentString(mainUserAgent);
                    Logger.debug("WebViewBridge", "main webview ua = " + mainWebView.getSettings().getUserAgentString());
                }
            });
            returnString = defaultReturnString;
        } else {
            returnString = BridgeUtil.getErrorReturnString();
        }
        return returnString;
    }

    private String setDetailUserAgent(String ua) {
        detailUserAgent = ua;
        String returnString;
        if (detailWebView != null) {
            detailWebView.post(new Runnable() {
                @Override
                public void run() {
                    detailWebView.getSettings().setUserAgentString(detailUserAgent);
                    Logger.debug("WebViewBridge", "detail webview ua = " + detailWebView.getSettings().getUserAgentString());
                }
            });
            returnString = defaultReturnString;
        } else {
            returnString = BridgeUtil.getErrorReturnString();
        }
        return returnString;
    }

    private String setFunctionUserAgent(String ua) {
        functionUserAgent = ua;
        String returnString;
        if (functionWebView != null) {
            functionWebView.post(new Runnable() {
                @Override
                public void run() {
                    functionWebView.getSettings().setUserAgentString(functionUserAgent);
                    Logger.debug("WebViewBridge", "function webview ua = " + functionWebView.getSettings().getUserAgentString());
                }
            });
            returnString = defaultReturnString;
        } else {
            returnString = BridgeUtil.getErrorReturnString();
        }
        return returnString;
    }

    /**
     * Matches the name against the three constants; an empty or unknown name, or a matching view
     * that is still null, gives the error string.
     */
    private String goBack(String webViewName) {
        if (!TextUtils.isEmpty(webViewName)) {
            goBackWebView = null;
            if (MAIN_WEBVIEW_NAME.equals(webViewName)) {
                goBackWebView = mainWebView;

            } else if (DETAIL_WEBVIEW_NAME.equals(webViewName)) {
                goBackWebView = detailWebView;

            } else if (FUNCTION_WEBVIEW_NAME.equals(webViewName)) {
                goBackWebView = functionWebView;

            }

            if (goBackWebView != null) {
                final WebView webView = goBackWebView;
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the view's thread when the task runs; a view with no history
                        // is left as it is, yet the caller has already received the default
                        // string.
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                });

                return defaultReturnString;
            }
        }
        return BridgeUtil.getErrorReturnString();
    }

    /**
     * Clears the web views held by MainActivity rather than this bridge's fields, and hands the
     * work to the application's execute rather than posting to a view.
     */
    private String handleClearCache(JSONObject jsonObject) {
        String returnString;
        if (jsonObject == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            final int webViewId = jsonObject.optInt("webviewid");
            if (KankanPlayerApplication.getInstance() != null &&
                    MainActivity.getInstance() != null) {
                KankanPlayerApplication.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Ids 1 to 3 clear one view if it exists. Any other id, including the 0
                        // from a missing key, or a listed id whose view is null, falls to the last
                        // branch and clears each view that is present. For example, webviewid 2
                        // with no detail view clears main and function. clearCache(true) also
                        // removes cached files on disk.
                        if (webViewId == 1 && MainActivity.getInstance().getMainWebView() != null) {
                            MainActivity.getInstance().getMainWebView().clearCache(true);
                        } else if (webViewId == 2 && MainActivity.getInstance().getDetailWebView() != null) {
                            MainActivity.getInstance().getDetailWebView().clearCache(true);
                        } else if (webViewId == 3 && MainActivity.getInstance().getFunctionWebView() != null) {
                            MainActivity.getInstance().getFunctionWebView().clearCache(true);
                        } else {
                            if (MainActivity.getInstance().getMainWebView() != null) {
                                MainActivity.getInstance().getMainWebView().clearCache(true);
                            }

                            if (MainActivity.getInstance().getDetailWebView() != null) {
                                MainActivity.getInstance().getDetailWebView().clearCache(true);
                            }

                            if (MainActivity.getInstance().getFunctionWebView() != null) {
                                MainActivity.getInstance().getFunctionWebView().clearCache(true);
                            }
                        }
                    }
                });

                // The default string means the clearing was handed off, not that it has finished.
                returnString = defaultReturnString;
            } else {
                returnString = BridgeUtil.getErrorReturnString();
            }
        }
        return returnString;
    }

    private String handleInitCompleted() {
        // The flag is set first, so it holds even when MainActivity is missing and no message is
        // sent.
        initCompleted = true;

        Logger.debug("WebViewBridge", "InitCompleted");
        // Messages go out only when the detail page is ready: a push launch sends 2, any other
        // launch sends 6.
        if (MainActivity.getInstance() != null && MainActivity.getInstance().isDetailPageReady() &&
                MainActivity.getInstance().getHandler() != null) {
            if (MainActivity.getInstance().isFromPush()) {
                MainActivity.getInstance().getHandler().sendEmptyMessage(2);
            } else {
                MainActivity.getInstance().getHandler().sendEmptyMessage(6);
            }
        }

        // calculate main load cost
        if (mainLoadStartTime != 0) {
            // Whole seconds, truncated by integer division; 125,400 ms gives 125.
            long during = (System.currentTimeMillis() - mainLoadStartTime) / 1000;
            if (MainActivity.getInstance() != null) {
                Map<String, String> params = new EventParams.EventParamsBuilder()
                        .put("app_version", CommonUtils.getVersionName())
                        .put("cost", during + "s")
                        .build();
                // The analytics event gets the unrounded seconds with an s suffix, such as 125s.
                MobclickAgent.onEvent(MainActivity.getInstance(), "app_main_load_coast", params);
            }

            // cap at 601 seconds, above one minute round down to ten seconds
            if (during > 600) {
                // Examples: 125 is reported as 120, 700 as 601, and 45 stays 45.
                during = 601;
            } else if (during > 60) {
                during = (during / 10) * 10;
            }
            StatsReporter.getInstance().reportMainLoadCost(during);
        }

        return defaultReturnString;
    }

    public boolean isInitCompleted() {
        return initCompleted;
    }

    public void resetInitCompleted() {
        initCompleted = false;
    }

    private String handleWelcomeLoadCompleted(JSONObject jsonObject) {
        Logger.debug("WebViewBridge", "WelcomeLoadCompleted");
        String returnString;
        if (jsonObject == null) {
            returnString = BridgeUtil.getErrorReturnString();
        } else {
            welcomeLoadCompleted = true;
            // Only a positive value replaces welcomeShowTime and marks it set; 0, a negative value
            // or a missing key keeps the current value, while the completed flag is set in any
            // case.
            int time = jsonObject.optInt("welcomeShowTime");
            if (time > 0) {
                welcomeShowTime = time;
                welcomeTimeSet = true;
            }
            // Message 4 is sent after the flags are updated.
            MainActivity.getInstance().getHandler().sendEmptyMessage(4);
            returnString = defaultReturnString;
        }
        return returnString;
    }

    /**
     * Answers with a JSON object of the form {"code":0,"data":{"canSkip":N}}, where N is 1 only
     * when MainActivity exists, its welcome timer is running and its main page has loaded, and 0
     * otherwise.
     */
    private String handleCanSkipWelcome() {
        String returnString;
        JSONObject data, result;
        boolean canSkip = false;
        if (MainActivity.getInstance() != null &&
                MainActivity.getInstance().isWelcomeTimerRunning() &&
                MainActivity.getInstance().isMainPageLoaded()) {
            canSkip = true;
        }

        try {
            data = new JSONObject();
            data.put("canSkip", (canSkip ? 1 : 0));
            result = new JSONObject();
            result.put("code", 0).put("data", data);
            returnString = result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            returnString = BridgeUtil.getErrorReturnString();
        }
        return returnString;
    }

    /**
     * Sends message 5 when the activity and its handler exist, and returns the default string
     * either way, so the page cannot tell whether anything was sent.
     */
    private String handleSkipWelcomePage() {
        if (MainActivity.getInstance() != null && MainActivity.getInstance().getHandler() != null) {
            MainActivity.getInstance().getHandler().sendEmptyMessage(5);
        }
        return defaultReturnString;
    }
}
