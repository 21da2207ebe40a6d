/*
 * Runs the app's single screen: a main web view, a detail web view that first shows a welcome
 * page, a hidden function web view that fetches pages for scripts, a video player fragment above
 * them, and a pull-to-refresh layout around them. At startup the detail view shows the welcome
 * page while the main view loads the home page. When the main page finishes, the welcome timer
 * ends, a code-5 message arrives or the welcome page fails, showMainPage slides the welcome away,
 * and onWelcomeFinished then runs any pending push or VIEW-intent callback. JavaScript bridges are
 * handed the views, mainHandler and PlayHandler, which turns play requests into background
 * episode-saving tasks. Lifecycle callbacks pause the web views when not on Wi-Fi, feed session
 * statistics from two repeating timers, and a second back press within three seconds sends the
 * task to the background and replays the welcome cycle on the next resume.
 */
package com.alnolia.phone;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.alnolia.kkp.R;
import com.alnolia.phone.app.AppHolder;
import com.alnolia.phone.app.KankanBaseStartupActivity;
import com.alnolia.phone.app.UserAgents;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.episode.EpisodeRepository;
import com.alnolia.phone.jpush.KkpJpushMsgUtil;
import com.alnolia.phone.jsinterface.ActivityBridge;
import com.alnolia.phone.jsinterface.ApplicationBridge;
import com.alnolia.phone.jsinterface.BridgeUtil;
import com.alnolia.phone.jsinterface.HttpBridge;
import com.alnolia.phone.jsinterface.MediaPlayerBridge;
import com.alnolia.phone.jsinterface.StorageBridge;
import com.alnolia.phone.jsinterface.SystemBridge;
import com.alnolia.phone.jsinterface.UtilBridge;
import com.alnolia.phone.jsinterface.ViewBridge;
import com.alnolia.phone.jsinterface.WebViewBridge;
import com.alnolia.phone.log.Logger;
import com.alnolia.phone.stats.StatsReporter;
import com.alnolia.phone.stats.EventParams.EventParamsBuilder;
import com.alnolia.phone.welcome.WelcomePageLoader;
import com.alnolia.phone.util.SettingDialog;
import com.alnolia.phone.util.AppPreferences;
import com.alnolia.phone.util.StatusBarUtil;
import com.alnolia.phone.util.RepeatTimer;
import com.alnolia.phone.util.TimerListener;
import com.alnolia.phone.util.CommonUtils;
import com.alnolia.phone.util.DpConverter;
import com.alnolia.phone.widget.FullscreenChromeClient;
import com.alnolia.phone.widget.SwipeRefreshLayout;
import com.alnolia.phone.widget.VideoEnabledWebView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.cyvolio.kankan.yiplayer.MediaController;
import com.cyvolio.kankan.yiplayer.YiPlayerFragment;

import org.json.JSONObject;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

/**
 * The activity is its own pull-to-refresh guard (canChildScrollUp), refresh handler (onRefresh),
 * back-icon click listener and fullscreen listener for both web views' chrome clients, so all of
 * these callbacks land on the fields below.
 */
public class MainActivity extends KankanBaseStartupActivity
        implements View.OnClickListener, SwipeRefreshLayout.ChildScrollUpListener, SwipeRefreshLayout.RefreshListener,
        FullscreenChromeClient.FullscreenListener {

    /**
     * Static handle set in onCreate and returned by getInstance; it keeps pointing at this
     * activity after onDestroy, because nothing clears it.
     */
    private static MainActivity instance;

    /**
     * Web view chosen by a push's "webviewid" extra (1 main, 2 detail); code-2 messages run
     * pushCallback in it and then clear both fields.
     */
    private WebView pushWebView;
    private String pushCallback;

    /**
     * Created lazily by initWelcomeTimer, which rebuilds it only when the bridge's welcome show
     * time has changed; reset() wherever the main page becomes ready so it cannot fire twice.
     */
    private RepeatTimer welcomeTimer;
    /**
     * Show time the current welcomeTimer was built with, compared against the bridge's value to
     * decide whether to reuse the timer.
     */
    private int welcomeShowTime;

    /**
     * At most one of each task kind runs at a time: starting a new one cancels the previous one,
     * and onDestroy cancels both.
     */
    private EpisodeAnalyticsTask episodeSyncTask;
    private DelayedEpisodeSyncTask delayedEpisodeSyncTask;
    /**
     * Stays -1 until showPlayer records the play data type the fragment was created with; later
     * switches go through setPlayDataType instead.
     */
    private int playerDataType = -1;

    /**
     * Episode index taken from the latest PlayHandler bundle; the episode tasks read it in the
     * background when saving the list.
     */
    private int episodePosition;

    private PlayHandler playHandler;
    /**
     * Set in onStart; onStop uses it to work out how many seconds the app stayed visible.
     */
    private long startTimeMillis;

    /**
     * Built once on first need and then reused; showNoNetworkDialog only calls show() when it is
     * not already showing.
     */
    private SettingDialog noNetworkDialog;
    private ConnectivityReceiver networkReceiver;


    public static MainActivity getInstance() {
        return instance;
    }

    // pull distance that triggers a refresh
    private int refreshDistance = 200;
    // whether main page is ready
    private boolean mainPageReady = false;
    /**
     * Set when a double back press moves the task to the background; the next onResume reloads
     * both web views and clears it.
     */
    private boolean reloadWelcomeOnResume = false;
    /**
     * Updated by ConnectivityReceiver on each network type change; onStop pauses the web views and
     * their timers only while this is false.
     */
    private boolean wifiConnected = false;
    /**
     * Records that onStop paused the web views, so onStart knows to resume them exactly once.
     */
    private boolean resumeOnStart = false;
    /**
     * Makes showMainPage act once per welcome cycle; handleBackExit sets it back to true so the
     * next cycle slides the welcome away again.
     */
    private boolean showWelcomeOnStart = true;
    /**
     * Turns true once the main page reports 50 percent progress, and back to false whenever the
     * home page or the no-network page starts loading.
     */
    private boolean mainPageLoaded = false;

    public boolean isMainPageLoaded() { return mainPageLoaded;}

    /**
     * True after the welcome slide has finished and the detail view was blanked; VIEW-intent
     * callbacks wait for it.
     */
    private boolean detailPageReady = false;

    // session timer which tick every 2 minutes to report session
    private RepeatTimer sessionTimer = new RepeatTimer(new TimerListener() {
        @Override
        public void onTick(RepeatTimer timer) {
            // Each tick adds 120 seconds of run time and commits at once, matching the 120000 ms
            // period given as the second constructor argument.
            StatsReporter.getInstance().setRunTime(120);
            StatsReporter.getInstance().commit();
        }

        @Override
        public void onFinish(RepeatTimer timer) {

        }
    }, 120000);

    //是否从推送启动
    private boolean fromPush = false;

    public boolean isFromPush() {
        return fromPush;
    }

    private FrameLayout playerContainer;

    private LinearLayout webViewContainer;
    private VideoEnabledWebView mainWebView;
    private VideoEnabledWebView detailWebView;
    private WebView functionWebView;

    private ImageView backImage;

    private MediaPlayerBridge mediaPlayerBridge;
    private SystemBridge systemBridge;

    private SwipeRefreshLayout refreshLayout;

    private FrameLayout fullscreenContainer;

    private Toolbar toolbar;

    private LinearLayout backBar;

    private TextView refreshTipTextView;

    /**
     * Main-thread handler whose message codes are shared with other classes through getHandler;
     * releaseHandlers clears its queue and nulls it in onDestroy.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // refresh timed out
                case 1:
                    // Only acts if a refresh is still spinning after the timeout; a page that
                    // finished loading has already removed this message.
                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshCompleteTipString(getString(R.string.swipe_refresh_failed_tip));
                        refreshLayout.setRefreshing(false);
                        // The success tip is put back straight after stopping, so the next refresh
                        // that finishes normally shows success and not the failure text.
                        refreshLayout.setRefreshCompleteTipString(getString(R.string.swipe_refresh_success_tip));
                    }
                    break;

                // run the callback of the opened push
                case 2:
                    // only a plain function name may be called from a push, as from an external link
                    if (fromPush && pushWebView != null && !TextUtils.isEmpty(pushCallback)
                            && pushCallback.matches("[A-Za-z_$][\\w$.]*")) {
                        // The check above lets only a name such as "app.onOpen" through;
                        // "alert(1)" fails, because parentheses are outside the allowed
                        // characters.
                        pushWebView.loadUrl("javascript:" + pushCallback + "()");
                        // Clearing the push state makes the callback run once even if code 2 is
                        // sent again from handleIntent and onWelcomeFinished.
                        pushWebView = null;
                        pushCallback = null;
                        fromPush = false;
                    }
                    break;

                // deliver a result to a js callback
                case 3:
                    Bundle data = msg.getData();
                    runJsCallback(data);
                    break;

                // start the welcome timer
                case 4:
                    // initWelcomeTimer either builds a new timer or resets the old one, so start()
                    // always begins from a fresh countdown.
                    initWelcomeTimer();
                    welcomeTimer.start();
                    break;

                // web view init completed
                case 5:
                    // Guards against a second trigger: the main page may already be marked ready
                    // by onPageFinished, the welcome timer or a welcome load error.
                    if (!mainPageReady) {
                        mainPageReady = true;
                        if (welcomeTimer != null) {
                            welcomeTimer.reset();
                        }
                        showMainPage();
                    }
                    break;

                // run the callback of the VIEW intent
                case 6:
                    // Reads the current intent, which onNewIntent replaces, so a VIEW link that
                    // arrives while running is handled too.
                    Intent intent = getIntent();
                    String action = intent.getAction();
                    if (Intent.ACTION_VIEW.equals(action)) {
                        Uri uri = intent.getData();
                        if (uri != null) {
                            // The data is removed and written back before any callback runs, so a
                            // later code-6 message cannot replay the same link.
                            intent.setData(null);
                            setIntent(intent);
                            // Expects a link such as "?wvid=2&cb=openDetail": wvid 1 targets the
                            // main view, 2 the detail view, and any other number is ignored.
                            String wvId = uri.getQueryParameter("wvid");
                            if (!TextUtils.isEmpty(wvId)) {
                                int id = 0;
                                try {
                                    id = Integer.valueOf(wvId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    // A non-numeric wvid abandons the whole message; the intent
                                    // data has already been cleared, so the link is dropped.
                                    break;
                                }
                                String callback = uri.getQueryParameter("cb");
                                // only a plain function name may be called from an external link
                                if (!TextUtils.isEmpty(callback) && callback.matches("[A-Za-z_$][\\w$.]*")) {
                                    if (id == 1 && mainWebView != null) {
                                        mainWebView.loadUrl("javascript:" + callback + "()");
                                    } else if (id == 2 && detailWebView != null) {
                                        detailWebView.loadUrl("javascript:" + callback + "()");
                                    }
                                }
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Created once by showPlayer during initViews and then shared with MediaPlayerBridge and
     * ViewBridge; onBackPressed and dispatchKeyEvent consult it first.
     */
    private YiPlayerFragment playerFragment;
    private FragmentManager fragmentManager;
    //全屏前的播放器高度
    private int videoHeight;

    private View statusBarView;

    // whether the activity is in the foreground
    private boolean foreground = false;
    /**
     * Start of the active period not yet reported; activityTimer ticks move it forward, so onStop
     * and onSessionPause only report the time left over since the last tick.
     */
    private long lastActivityMillis = System.currentTimeMillis();
    /**
     * Each 60000 ms tick adds 60 seconds of active time, but only while the activity is in the
     * foreground. For example, stopping 25 seconds after a tick makes onStop report 25.
     */
    private RepeatTimer activityTimer = new RepeatTimer(new TimerListener() {
        @Override
        public void onTick(RepeatTimer timer) {
            if (foreground) {
                StatsReporter.getInstance().setActiveTime(60);
            }
            // Moved forward even in the background, so a long stop never counts the hidden time a
            // second time.
            lastActivityMillis = System.currentTimeMillis();
        }

        @Override
        public void onFinish(RepeatTimer timer) {

        }
    }, 60000);

    /**
     * One slide of the detail web view by its own width to the left, ending in onWelcomeFinished;
     * showMainPage starts it.
     */
    private AnimationSet slideAnimation;
    /**
     * Picked at random from UserAgents.userAgents for the function web view only; the main and
     * detail views keep their default user agent.
     */
    private String userAgent;

    public VideoEnabledWebView getDetailWebView() {
        return detailWebView;
    }
    public VideoEnabledWebView getMainWebView() {return  mainWebView; }
    public WebView getFunctionWebView() { return functionWebView; }
    public SwipeRefreshLayout getRefreshLayout() { return refreshLayout; }

    /**
     * Order matters: instance must exist before initViews hands this activity to the bridges, and
     * handleIntent runs after the views exist so a push can pick its web view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("MainActivity", "MainActivity onCreate start");

        // Published before any bridge or view setup, since getInstance is also used by
        // handleIntent below.
        instance = this;

        setContentView(R.layout.activity_main);

        statusBarView = StatusBarUtil.applyStatusBarColor(this, getResources().getColor(R.color.colorPrimary));

        initViews();

        // Reads the launch intent for push extras; a push launch sets fromPush, which later steers
        // onWelcomeFinished to the push callback.
        handleIntent(getIntent());

        // Opens the session by committing the previous session's time as active time with zero run
        // time, the same sequence onSessionResume uses.
        StatsReporter.getInstance().setActiveTime(StatsReporter.getInstance().getLastSessionTime());
        StatsReporter.getInstance().setRunTime(0);
        StatsReporter.getInstance().commit();
        if (sessionTimer != null) {
            sessionTimer.start();
        }
        // Sent as a MobclickAgent event with the start source and the channel reported by
        // StatsReporter.
        MobclickAgent.onEvent(this, "app_launch",
                new EventParamsBuilder().put("start_from", "launcher")
                        .put("apk_channel", StatsReporter.getInstance().getApkChannel()).build());
        Logger.log("MainActivity", "MainActivity onCreate end");
    }

    /**
     * Finds the views, sets up refresh and toolbar, hands the views and handlers to every bridge,
     * then initialises the three web views and sizes and adds the player. The bridges are wired
     * first because the web view setup registers those same bridge objects as JavaScript
     * interfaces.
     */
    private void initViews(){
        long begin = System.currentTimeMillis();
        // Remote debugging of web contents is switched on only in debug builds on API levels above
        // 19.
        if (AppHolder.debugMode && Build.VERSION.SDK_INT > 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Only created here; onStart registers it and onStop unregisters it, keeping the two calls
        // paired.
        networkReceiver = new ConnectivityReceiver();

        playerContainer = (FrameLayout) findViewById(R.id.fl_fragment_container);
        webViewContainer = (LinearLayout) findViewById(R.id.ll_webview_container);
        mainWebView = (VideoEnabledWebView) findViewById(R.id.wv_main);
        detailWebView = (VideoEnabledWebView) findViewById(R.id.wv_detail);
        functionWebView = (WebView) findViewById(R.id.wv_functioin);
        refreshTipTextView = (TextView) findViewById(R.id.tv_pull_down_refresh);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_no_fullscreen);
        fullscreenContainer = (FrameLayout) findViewById(R.id.fl_fullscreen);
        refreshLayout.setRefreshTipTv(refreshTipTextView);
        refreshLayout.setDefaultTipString(getString(R.string.swipe_refresh_default_tip));
        refreshLayout.setRefreshTipString(getString(R.string.swipe_refresh_trigger_tip));
        refreshLayout.setRefreshingTipString(getString(R.string.swipe_refreshing_tip));
        refreshLayout.setRefreshCompleteTipString(getString(R.string.swipe_refresh_success_tip));
        refreshLayout.setOnCanChildScrolUpListener(this);
        // 下拉刷新距离
        refreshLayout.setDistanceToTriggerSync(refreshDistance);
        refreshLayout.setOnRefreshListener(this);

        backImage = (ImageView) findViewById(R.id.iv_back);

        toolbar = (Toolbar) findViewById(R.id.id_toolbar);
        setupToolbar(toolbar);

        toolbar.setNavigationIcon(R.drawable.back_main);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) { onBackPressed(); }
        });

        backBar = (LinearLayout) findViewById(R.id.ll_main_back_bar);

        backImage.setOnClickListener(this);

        // Created before MediaPlayerBridge is set up below, because the bridge is given this
        // handler for play requests.
        playHandler = new PlayHandler();

        // Every bridge gets the same view instances, so scripts in either web view act on the one
        // shared screen.
        ViewBridge.instance().setMainActivity(this)
                .setMainWebView(mainWebView)
                .setDetailWebView(detailWebView)
                .setFunctionWebView(functionWebView)
                .setBackBar(backBar);

        WebViewBridge.getInstance().setMainWebView(mainWebView)
                .setDetailWebView(detailWebView)
                .setFunctionWebView(functionWebView);

        mediaPlayerBridge = MediaPlayerBridge.getInstance()
                .setMainWebView(mainWebView)
                .setDetailWebView(detailWebView)
                .setPlayHandler(playHandler)
                .setPlayerContainer(playerContainer);
        StorageBridge.getInstance().setMainWebView(mainWebView).setDetailWebView(detailWebView);
        systemBridge = SystemBridge.getInstance();
        systemBridge.setMainWebView(mainWebView);
        systemBridge.setDetailWebView(detailWebView);
        ActivityBridge.getInstance().setActivity(this)
                .setMainWebView(mainWebView)
                .setDtailWebView(detailWebView)
                .setBackBarLl(backBar)
                .setToolBar(toolbar);
        HttpBridge.getInstance().setMainWv(mainWebView);
        HttpBridge.getInstance().setDetailWv(detailWebView);

        Logger.log("MainActivity", "common views init coast : " + (System.currentTimeMillis() - begin)
                + " ms");

        // The animation must exist before initDetailWebView starts the welcome page, whose
        // readiness path can call showMainPage.
        initAnimation();
        initDetailWebView();
        initMainWebView();
        initFunctionWebView();

        // 根据屏幕宽度，设置竖屏播放高度
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Portrait player height keeps a 16:9 ratio of the screen width; a 1080-pixel width gives
        // 1080 * 9 / 16 = 607.5, truncated to 607.
        int width = windowManager.getDefaultDisplay().getWidth();
        // 16：9为默认高清比例
        if (width > 0) {
            videoHeight = (int) (width * 9.0 / 16.0);
        }
        // If the width was not positive, videoHeight stays 0 and the container keeps its layout
        // height; exitFullscreen then falls back to 200 dp.
        if (videoHeight > 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
            if (params == null) {
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, videoHeight);
            } else {
                params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                params.height = videoHeight;
            }
            playerContainer.setLayoutParams(params);
        }

        // 显示播放器
        showPlayer(0);
        // playerFragment was just created by showPlayer, so both bridges hold the same fragment
        // instance.
        if (mediaPlayerBridge != null) {
            mediaPlayerBridge.setPlayerFragment(playerFragment);
        }
        ViewBridge.instance().setPlayerFragment(playerFragment);
    }

    /**
     * Builds the welcome exit animation: translate from 0 to -1 of its own width on X, no Y
     * movement, over 300 ms.
     */
    private void initAnimation() {
        slideAnimation = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -1,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        slideAnimation.addAnimation(translateAnimation);
        slideAnimation.setDuration(300);
        // With fill-after off the view snaps back at the end, which is why onWelcomeFinished hides
        // the detail web view.
        slideAnimation.setFillAfter(false);
        // The end callback, not the start of the slide, is what hands control to onWelcomeFinished
        // and so to the pending push or link callback.
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onWelcomeFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Sets up the main web view with JavaScript, DOM storage, an 8 MB app cache in the cache
     * directory, file access and geolocation, registers the bridges, then loads the home page or
     * the no-network page depending on network availability.
     */
    private void initMainWebView() {
        // Clears the cache each start so the home page is fetched fresh; the same cache is cleared
        // again when the view is destroyed.
        mainWebView.clearCache(true);
        WebSettings webSettings = mainWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // The fullscreen chrome client gets the refresh layout, fullscreen container and this web
        // view; the overrides add progress tracking and window fullscreen flags.
        FullscreenChromeClient chromeClient = new FullscreenChromeClient(
                refreshLayout, fullscreenContainer, null, mainWebView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress of 50 or more counts as loaded; for example a jump from 30 to 70 sets
                // the flag, and it stays set until the home or no-network page starts again.
                if (!mainPageLoaded) {
                    if (newProgress >= 50) {
                        mainPageLoaded = true;
                    }
                }
            }

            // The window flags are added before the superclass shows the custom view, and cleared
            // before it hides it, so the status bar is gone for the whole fullscreen period.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // 全屏时隐藏状态栏
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                super.onHideCustomView();
            }
        };
        // The activity's onFullscreenChanged then switches orientation to landscape and back.
        chromeClient.setFullscreenListener(this);
        // The names given here ("WebView", "AppPlayer", "App" and the rest) are the global objects
        // page scripts call; the detail web view registers the same objects under the same names.
        mainWebView.addJavascriptInterface(WebViewBridge.getInstance(), "WebView");
        mainWebView.addJavascriptInterface(mediaPlayerBridge, "AppPlayer");
        mainWebView.addJavascriptInterface(StorageBridge.getInstance(), "AppStorage");
        mainWebView.addJavascriptInterface(systemBridge, "AppSystem");
        mainWebView.addJavascriptInterface(ActivityBridge.getInstance(), "AppActivity");
        mainWebView.addJavascriptInterface(HttpBridge.getInstance(), "AppHttpClient");
        mainWebView.addJavascriptInterface(UtilBridge.getInstance(), "AppUtility");
        mainWebView.addJavascriptInterface(ApplicationBridge.instance(), "App");
        mainWebView.requestFocus();
        // Link clicks go through openOutsideLink; anything it declines is loaded in this same view
        // instead of being passed to another app.
        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True means the URL went to an outside app, so the web view must not load it.
                if (openOutsideLink(url)) {
                    return true;
                }
                // Loading the URL here and returning true keeps navigation inside the web view
                // that holds the bridges.
                view.loadUrl(url);
                Logger.log("MainActivity", "OverrideUrlLoading, url = " + url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A fresh load of the home or no-network page restarts the 50 percent check in
                // onProgressChanged.
                if ("http://m.webapp.example/".equals(url) ||
                        "file:///android_asset/no_network/no-network.html".equals(url)) {
                    mainPageLoaded = false;
                }
                //统计
                StatsReporter.getInstance().recordPageView(url);
                //友盟统计
                Map<String, String> params = new EventParamsBuilder().put("url", url)
                        .put("h5_version", StatsReporter.getInstance().getH5Version()).build();
                MobclickAgent.onEvent(MainActivity.this, "app_pv", params);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.log("MainActivity", "main onPageFinished");
                // When a welcome show time has been set, this path is skipped and the welcome
                // timer or a code-5 message decides readiness instead.
                if (!WebViewBridge.getInstance().isWelcomeTimeSet()) {
                    if (!mainPageReady && "http://m.webapp.example/".equals(url)) {
                        mainPageReady = true;
                        Logger.log("MainActivity", "mIsMainPageReady is set true");
                        if (welcomeTimer != null) {
                            welcomeTimer.reset();
                        }
                        showMainPage();
                    }
                }

                // A finished page ends a running pull-to-refresh and removes the pending 20-second
                // timeout message.
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                    mainHandler.removeMessages(1);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.log("MainActivity", "Main WebView onReceivedError , failingUrl : " + failingUrl + " , errorCode = "
                                + errorCode + " , description : " + description);
                // Any reported error swaps in the bundled no-network page.
                view.loadUrl("file:///android_asset/no_network/no-network.html");
            }
        });
        mainWebView.setWebChromeClient(chromeClient);
        // Chooses the first page by network state, so an offline start shows the bundled page
        // without waiting for a failed request.
        if (CommonUtils.isNetworkAvailable(this)) {
            mainWebView.loadUrl("http://m.webapp.example/");
        } else {
            mainWebView.loadUrl("file:///android_asset/no_network/no-network.html");
        }
        // Tells the bridge when the main page load started.
        WebViewBridge.getInstance().setMainLoadStart(System.currentTimeMillis());
    }

    // the web app's pages stay in the web views that hold the bridges; a link to another site opens in the browser
    private boolean openOutsideLink(String url) {
        // Only an http or https URL on a host other than the web app's own is opened outside; a
        // mailto link or any page on the app's host returns false and loads in place.
        Uri uri = Uri.parse(url);
        // Uri.getScheme returns the scheme as written, so a capitalised "HTTP" link does not match
        // and is loaded in the web view.
        if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                || "m.webapp.example".equals(uri.getHost())) {
            return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // Returns true even when no activity can handle the link, so the web view still leaves the
        // URL alone.
        return true;
    }

    /**
     * Ends the welcome phase once per cycle: if the main page has barely started (progress under
     * 10) it is replaced with the no-network page, then the detail web view slides away.
     */
    private void showMainPage() {
        if (showWelcomeOnStart) {
            showWelcomeOnStart = false;
            // A progress below 10 at this point means the home page has not got under way, so the
            // user sees the offline page instead of a blank one.
            if (mainWebView != null && mainWebView.getProgress() < 10) {
                mainWebView.loadUrl("file:///android_asset/no_network/no-network.html");
            }
            if (detailWebView != null) {
                // The slide's end callback runs onWelcomeFinished; if detailWebView were null,
                // that step and the pending callbacks would not run.
                detailWebView.startAnimation(slideAnimation);
            }
        }
    }

    /**
     * Runs when the welcome slide ends: blanks and hides the detail web view for later detail
     * pages, marks it ready, then sends whichever callback message applies.
     */
    private void onWelcomeFinished() {
        if (detailWebView != null) {
            detailWebView.setVisibility(View.INVISIBLE);
            // Loading about:blank unloads the welcome page.
            detailWebView.loadUrl("about:blank");
            detailPageReady = true;
        }
        // A push launch runs only the push callback here; a VIEW link is handled only on a
        // non-push start.
        if (fromPush) {
            sendPushCallbackMessage();
        } else {
            sendOpenIntentMessage();
        }
    }

    /**
     * Code 6 needs both the welcome slide to be over and the bridge to report init completed; if
     * either is missing the link callback is not sent from here.
     */
    private void sendOpenIntentMessage() {
        if (mainHandler != null && detailPageReady && WebViewBridge.getInstance().isInitCompleted()) {
            mainHandler.sendEmptyMessage(6);
        }
    }

    /**
     * Unlike the link path this does not wait for detailPageReady; handleIntent also sends code 2
     * when init is already completed.
     */
    private void sendPushCallbackMessage() {
        if (mainHandler != null && WebViewBridge.getInstance().isInitCompleted()) {
            mainHandler.sendEmptyMessage(2);
        }
    }

    public boolean isDetailPageReady() {
        return detailPageReady;
    }

    /**
     * Sets up the detail web view like the main one but without the fullscreen window flags,
     * registers the same bridges, and loads the welcome page, preferring the downloaded welcome
     * HTML over the bundled asset.
     */
    private void initDetailWebView() {
        detailWebView.clearCache(true);
        long begin = System.currentTimeMillis();
        // The overridden onProgressChanged only calls the superclass, so the detail view keeps the
        // default fullscreen client behaviour.
        FullscreenChromeClient chromeClient = new FullscreenChromeClient(refreshLayout, fullscreenContainer, null, detailWebView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        };
        chromeClient.setFullscreenListener(this);
        WebSettings webSettings = detailWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);

        detailWebView.addJavascriptInterface(WebViewBridge.getInstance(), "WebView");
        detailWebView.addJavascriptInterface(mediaPlayerBridge, "AppPlayer");
        detailWebView.addJavascriptInterface(StorageBridge.getInstance(), "AppStorage");
        detailWebView.addJavascriptInterface(systemBridge, "AppSystem");
        detailWebView.addJavascriptInterface(HttpBridge.getInstance(), "AppHttpClient");
        detailWebView.addJavascriptInterface(ActivityBridge.getInstance(), "AppActivity");
        detailWebView.addJavascriptInterface(UtilBridge.getInstance(), "AppUtility");
        detailWebView.addJavascriptInterface(ApplicationBridge.instance(), "App");

        detailWebView.setWebChromeClient(chromeClient);
        detailWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (openOutsideLink(url)) {
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                StatsReporter.getInstance().recordPageView(url);
                //友盟统计
                Map<String, String> params = new EventParamsBuilder().put("url", url)
                        .put("h5_version", StatsReporter.getInstance().getH5Version()).build();
                MobclickAgent.onEvent(MainActivity.this, "app_pv", params);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                    mainHandler.removeMessages(1);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only while still in the welcome phase: a failure to load either welcome page
                // counts as the main page being ready so the app does not hang on a broken
                // welcome.
                if (!mainPageReady && !WebViewBridge.getInstance().isWLCompleted()) {
                    // Both the downloaded welcome file and the bundled asset are checked, since
                    // either may have been loaded by the code below or by loadWelcomePage.
                    if (("file://" + WelcomePageLoader.getInstance().getWelcomeHtml().getAbsolutePath()).equals(failingUrl)
                            || "file:///android_asset/welcome/welcome.html".equals(failingUrl)) {
                        mainPageReady = true;
                        if (welcomeTimer != null) {
                            welcomeTimer.reset();
                        }
                        // Blanks the failed welcome before showMainPage slides the detail web view
                        // away.
                        view.loadUrl("about:blank");
                        showMainPage();
                    }
                }
            }
        });
        Logger.log("MainActivity", "init Detail WebView coast : " + (System.currentTimeMillis() - begin) + " ms");

        // The downloaded welcome page is used only when it exists as a regular file; otherwise the
        // asset copy is loaded.
        File welcome = WelcomePageLoader.getInstance().getWelcomeHtml();
        Logger.log("MainActivity", "welcome page path = " + welcome.getAbsolutePath());
        if (welcome.exists() && welcome.isFile()) {
            detailWebView.loadUrl("file://" + welcome.getAbsolutePath());
        } else {
            detailWebView.loadUrl("file:///android_asset/welcome/welcome.html");
        }
    }

    /**
     * Run from a code-4 message right before start(), so the timer length follows the latest
     * welcome show time the bridge holds.
     */
    private void initWelcomeTimer() {
        Logger.log("MainActivity", "initWelcomeTimer");
        // Reuses the timer only while the show time is unchanged; for example going from 3000 to
        // 5000 builds a new timer of 5000.
        if (welcomeTimer == null || welcomeShowTime != WebViewBridge.getInstance().getWelcomeShowTime()) {
            welcomeShowTime = WebViewBridge.getInstance().getWelcomeShowTime();
            welcomeTimer = new RepeatTimer(new TimerListener() {

                @Override
                public void onTick(RepeatTimer timer) {

                }

                @Override
                public void onFinish(RepeatTimer timer) {
                    Logger.log("MainActivity", "mIsWelcomeTimeOut is set true");
                    if (!mainPageReady) {
                        mainPageReady = true;
                        showMainPage();
                    }
                    // Resetting in onFinish leaves the timer idle, so isWelcomeTimerRunning
                    // reports false afterwards.
                    welcomeTimer.reset();
                }
            }, welcomeShowTime, 1);
        } else {
            welcomeTimer.reset();
        }
    }

    /**
     * True only between start() on code 4 and a reset by readiness, timeout or a double back
     * press.
     */
    public boolean isWelcomeTimerRunning() {
        return welcomeTimer != null && welcomeTimer.isRunning();
    }

    /**
     * Called by both web views' fullscreen chrome clients: fullscreen forces landscape and hides
     * the status bar view, leaving it forces portrait and shows the view again.
     */
    @Override
    public void onFullscreenChanged(boolean fullscreen) {
        if (fullscreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (statusBarView != null) {
                statusBarView.setVisibility(View.GONE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (statusBarView != null) {
                statusBarView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returning true stops the pull-to-refresh gesture: it happens when scripts turned refresh
     * off, or when the visible web view is scrolled down (offset above 0), so a pull at the top of
     * the page refreshes and a pull mid-page scrolls.
     */
    @Override
    public boolean canChildScrollUp() {
        return (systemBridge != null && !systemBridge.isRefreshEnable())
                || (mainWebView != null && mainWebView.getVisibility() == View.VISIBLE
                && mainWebView.computeVerticalScrollOffset() > 0)
                || (detailWebView != null && detailWebView.getVisibility() == View.VISIBLE
                && detailWebView.computeVerticalScrollOffset() > 0);
    }

    /**
     * Gives a listener set on SystemBridge first claim on the refresh; otherwise the visible web
     * view, main before detail, is reloaded.
     */
    @Override
    public void onRefresh() {
        // systemBridge is assumed non-null here, as initViews sets it before the refresh listener
        // can fire.
        if (systemBridge.mOnRefreshListener != null) {
            systemBridge.mOnRefreshListener.onRefresh();
        } else if (mainWebView != null && mainWebView.getVisibility() == View.VISIBLE) {
            mainWebView.reload();
        } else if (detailWebView != null && detailWebView.getVisibility() == View.VISIBLE) {
            detailWebView.reload();
        }
        // refresh times out after 20 seconds
        Message refresh = mainHandler.obtainMessage();
        // The code-1 message fires after 20000 ms unless a page finishes first and removes it,
        // which ends a refresh stuck on a slow load.
        refresh.what = 1;
        mainHandler.sendMessageDelayed(refresh, 20000);
    }

    public Handler getHandler() {
        return mainHandler;
    }

    /**
     * JSON text of an episode list from the latest PlayHandler message; empty means no sync is
     * started.
     */
    private String episodeList;

    /**
     * Analytics title and URL from the same PlayHandler message, reported when a sync starts.
     */
    private String analyticsTitle, analyticsUrl;

    /**
     * Sets up the hidden function web view: JavaScript and storage, a random user agent, and only
     * the "WebView" bridge, so its pages see none of the other app objects.
     */
    private void initFunctionWebView() {
        functionWebView.clearCache(true);
        WebSettings webSettings = functionWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Math.random() is below 1, so the index runs from 0 to length - 1; with 5 agents a draw
        // of 0.97 gives 4.
        int index = (int) (Math.random() * UserAgents.userAgents.length);
        userAgent = UserAgents.userAgents[index];
        webSettings.setUserAgentString(userAgent);
        Logger.log("MainActivity", "FunctionWv ua = " + webSettings.getUserAgentString());
        functionWebView.addJavascriptInterface(WebViewBridge.getInstance(), "WebView");

        // Every URL is loaded in place and none is checked by openOutsideLink, unlike the main and
        // detail views.
        functionWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A non-empty page node from the bridge means a script asked for this page's
                // result; with none set the page load does nothing more.
                String node = WebViewBridge.getInstance().getPageNode();
                if (!TextUtils.isEmpty(node)) {
                    boolean needFormat = WebViewBridge.getInstance().isNeedFunctionFormat();
                    // The format method runs once, then the flag is reset; an empty method resets
                    // the flag and sends nothing.
                    if (needFormat) {
                        String method = WebViewBridge.getInstance().getFormatMethod();
                        if (TextUtils.isEmpty(method)) {
                            WebViewBridge.getInstance().resetIsNeedFormat();
                            return;
                        }
                        // The format script is queued before the result call, so it runs on the
                        // page first.
                        view.loadUrl("javascript:" + method);
                        WebViewBridge.getInstance().resetIsNeedFormat();
                    }
                    // The node text is placed into the call as it stands, for example a node
                    // "document.title" becomes WebView.SendResultToRequestWebView(document.title).
                    view.loadUrl("javascript:WebView.SendResultToRequestWebView(" + node + ")");
                }
            }
        });
        functionWebView.setWebChromeClient(new WebChromeClient());
    }

    // adds the player fragment once
    private void showPlayer(int playType) {
        // Later calls with another play type do nothing; switching types goes through
        // setPlayDataType in onDataSource and onDataStream.
        if (playerFragment == null) {
            playerContainer.removeAllViews();
            fragmentManager = getSupportFragmentManager();
            playerFragment = new YiPlayerFragment();
            Bundle data = new Bundle();
            data.putInt("PlayDataType", playType);
            playerDataType = playType;
            playerFragment.setArguments(data);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fl_fragment_container, playerFragment);
            // commitAllowingStateLoss lets the add go through even if the activity state was
            // already saved, at the cost of the transaction possibly being lost on restore.
            transaction.commitAllowingStateLoss();
        }
    }


    /**
     * Records the play in StatsReporter and as an "app_vv" event, then replaces any running
     * EpisodeAnalyticsTask with a new one.
     */
    private void startEpisodeSync() {
        if (!TextUtils.isEmpty(episodeList)) {
            StatsReporter.getInstance().recordPage(analyticsTitle, analyticsUrl);
            MobclickAgent.onEvent(this, "app_vv",
                    new EventParamsBuilder().put("analytics_title", analyticsTitle)
                            .put("analytics_url", analyticsUrl)
                            .put("h5_version", StatsReporter.getInstance().getH5Version())
                            .build());

            // Cancelling with true may interrupt the old task's thread, but a save already in
            // progress is not waited for.
            if (episodeSyncTask != null && !episodeSyncTask.isCancelled()) {
                episodeSyncTask.cancel(true);
            }
            episodeSyncTask = new EpisodeAnalyticsTask();
            // From Honeycomb on, execute() runs tasks one after another, so the thread pool
            // executor is used to start this task without waiting for others.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                episodeSyncTask.execute();
            } else {
                episodeSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Only the back image is routed here; it behaves exactly like the hardware back key.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    /**
     * Same reporting as startEpisodeSync, but runs DelayedEpisodeSyncTask, which waits for the app
     * to be ready before saving.
     */
    private void startDelayedEpisodeSync() {
        if (!TextUtils.isEmpty(episodeList)) {
            StatsReporter.getInstance().recordPage(analyticsTitle, analyticsUrl);
            MobclickAgent.onEvent(this, "app_vv",
                    new EventParamsBuilder().put("analytics_title", analyticsTitle)
                            .put("analytics_url", analyticsUrl)
                            .put("h5_version", StatsReporter.getInstance().getH5Version())
                            .build());
            if (delayedEpisodeSyncTask != null && !delayedEpisodeSyncTask.isCancelled()) {
                delayedEpisodeSyncTask.cancel(true);
            }
            delayedEpisodeSyncTask = new DelayedEpisodeSyncTask();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                delayedEpisodeSyncTask.execute();
            } else {
                delayedEpisodeSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Handles PlayHandler code 0: attaches the player to the bridge if needed, switches the player
     * to data type 0, shows it and starts an immediate episode sync.
     */
    private void onDataSource() {
        Logger.log("MainActivity", "data_source");
        if (mediaPlayerBridge != null && mediaPlayerBridge.getPlayerFragment() == null) {
            mediaPlayerBridge.setPlayerFragment(playerFragment);
        }
        // Only changes the type when it differs, for example a player at type 1 is switched to 0,
        // a player at 0 is left alone.
        if (playerFragment != null && playerFragment.getPlayDataTypeIndex() != 0) {
            playerFragment.setPlayDataType(0);
        }
        // Undoes the INVISIBLE set by onBackPressed when a new play request arrives.
        playerContainer.setVisibility(View.VISIBLE);
        startEpisodeSync();
    }

    /**
     * Handles PlayHandler code 1 the same way with data type 1, but uses the sync task that waits
     * for AppHolder.ready.
     */
    private void onDataStream() {
        Logger.log("MainActivity", "data_stream");
        if (mediaPlayerBridge != null && mediaPlayerBridge.getPlayerFragment() == null) {
            mediaPlayerBridge.setPlayerFragment(playerFragment);
        }

        // Only switches when the current index differs from 1.
        if (playerFragment != null && playerFragment.getPlayDataTypeIndex() != 1) {
            playerFragment.setPlayDataType(1);
        }
        playerContainer.setVisibility(View.VISIBLE);
        startDelayedEpisodeSync();
    }

    /**
     * Gives the player the whole window: hides the back bar, status bar view and web view
     * container, stretches the player container to match parent and sets window fullscreen flags.
     */
    public void enterFullscreen() {
        if (backBar != null && backBar.getVisibility() != View.GONE) {
            backBar.setVisibility(View.GONE);
        }
        FrameLayout.LayoutParams playerParam = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
        if (playerParam == null) {
            playerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        } else {
            playerParam.width = FrameLayout.LayoutParams.MATCH_PARENT;
            playerParam.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        playerContainer.setLayoutParams(playerParam);

        if (statusBarView != null) {
            statusBarView.setVisibility(View.GONE);
        }

        // Hiding the container with GONE lets the player take its space, and exitFullscreen shows
        // it again.
        webViewContainer.setVisibility(View.GONE);
        // 全屏时隐藏状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Reverses enterFullscreen: the player container goes back to the 16:9 height worked out in
     * initViews, or 200 dp if that was 0.
     */
    public void exitFullscreen() {
        if (backBar != null && backBar.getVisibility() != View.VISIBLE) {
            backBar.setVisibility(View.VISIBLE);
        }
        FrameLayout.LayoutParams playerParam = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
        if (playerParam == null) {
            playerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    videoHeight > 0 ? videoHeight : DpConverter.dpToPx(this, 200.0F));
        } else {
            playerParam.width = FrameLayout.LayoutParams.MATCH_PARENT;
            // For example with videoHeight 607 the container is 607 pixels high; with 0 it is 200
            // dp converted to pixels for this screen.
            playerParam.height = videoHeight > 0 ? videoHeight : DpConverter.dpToPx(this, 200.0F);
        }
        playerContainer.setLayoutParams(playerParam);

        if (statusBarView != null) {
            statusBarView.setVisibility(View.VISIBLE);
        }

        webViewContainer.setVisibility(View.VISIBLE);
        // 退出全屏时显示状态栏
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * A new intent reaches the running activity: it replaces the stored intent, is checked for
     * push extras, and for a non-push intent the link callback is tried if the welcome is over.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.log("MainActivity", "MainActivity onNewIntent begin");
        super.onNewIntent(intent);
        // setIntent must come first because the code-6 handler reads getIntent.
        setIntent(intent);
        handleIntent(intent);
        // A push path already sends code 2 inside handleIntent when the bridge is ready.
        if (!fromPush) {
            sendOpenIntentMessage();
        }
        Logger.log("MainActivity", "MainActivity onNewIntent end");
    }

    /**
     * Only intents with extras are looked at; a push sets fromPush, picks the target web view,
     * stores the callback and reports the opened push.
     */
    private void handleIntent(Intent intent) {
        Bundle data = intent.getExtras();
        if (data != null) {
            // An intent with extras but no "frompush" resets fromPush to false, so an earlier push
            // left unhandled no longer counts.
            fromPush = data.getBoolean("frompush", false);
            if (fromPush) {
                // Marks the notification with this id in state 1; a missing "id" extra reads as 0.
                KkpJpushMsgUtil.setNotifyState(data.getInt("id"), 1);
                // Only 1 and 2 pick a view; any other value keeps the previous pushWebView, which
                // may be null so code 2 does nothing.
                int wvId = data.getInt("webviewid", 0);
                if (wvId == 1) {
                    pushWebView = mainWebView;
                } else if (wvId == 2) {
                    pushWebView = detailWebView;
                }
                pushCallback = data.getString("callback");
                // If the bridge is not ready yet, the callback waits for onWelcomeFinished to send
                // code 2.
                if (WebViewBridge.getInstance().isInitCompleted() && mainHandler != null) {
                    mainHandler.sendEmptyMessage(2);
                }
                String pushTitle = data.getString("title");
                String pushContent = data.getString("content");
                if (!TextUtils.isEmpty(pushTitle) && !TextUtils.isEmpty(pushContent)) {
                    StatsReporter.getInstance().recordPush(pushTitle, pushContent);
                    // 友盟push事件统计
                    MobclickAgent.onEvent(this, "app_push_notification_opened",
                            new EventParamsBuilder().put("app_version", CommonUtils.getVersionName())
                                    .put("app_channel", CommonUtils.getChannel(getInstance()))
                                    .put("title", pushTitle).put("content", pushContent)
                                    .build());
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        Logger.log("MainActivity", "MainActivity onRestart begin");
        super.onRestart();
        Logger.log("MainActivity", "MainActivity onRestart end");
    }

    /**
     * Registers the network receiver, resumes web views paused by onStop, restarts the
     * visible-time clock and activity timer, and marks the activity as in the foreground.
     */
    @Override
    protected void onStart() {
        Logger.log("MainActivity", "MainActivity onStart begin");
        super.onStart();
        // 监听网络变化
        registerReceiver(networkReceiver, createNetworkFilter());

        // Runs only after onStop paused the web views off Wi-Fi, so the resume calls stay paired
        // with those pauses.
        if (resumeOnStart) {
            resumeWebViews();
            resumeTimers();
            resumeOnStart = false;
        }
        startTimeMillis = System.currentTimeMillis();

        // Resets active time to 0 for the new visible period; activityTimer then adds 60 per
        // minute on top.
        StatsReporter.getInstance().setSource("reason");
        StatsReporter.getInstance().setActiveTime(0);
        lastActivityMillis = System.currentTimeMillis();
        // Starts the timer only if it is not already running, since releaseTimers nulls it only in
        // onDestroy.
        if (activityTimer != null && !activityTimer.isRunning()) {
            activityTimer.start();
        }
        MobclickAgent.onEvent(this, "app_wake",
                new EventParamsBuilder().put("wake_from", "reason")
                        .put("apk_channel", StatsReporter.getInstance().getApkChannel())
                        .build());
        foreground = true;
        Logger.log("MainActivity", "MainActivity onStart end");
    }

    private IntentFilter createNetworkFilter() {
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return connectivityFilter;
    }

    /**
     * Reloads the welcome cycle if a double back press asked for it, then updates the daily wake
     * history.
     */
    @Override
    protected void onResume() {
        Logger.log("MainActivity", "MainActivity onResume begin");
        super.onResume();
        // Does nothing unless reloadWelcomeOnResume was set by handleBackExit.
        loadWelcomePage();
        resetDailyStat();
        Logger.log("MainActivity", "MainActivity onResume end");
    }

    /**
     * Keeps the last three days with a wake in AppPreferences: slot 0 is the latest, and the first
     * resume of a new day shifts 0 to 1 and 1 to 2 and stores now in 0.
     */
    private void resetDailyStat() {
        long time0 = AppPreferences.getInstance().getAppLastWakeTime0();
        Calendar today = Calendar.getInstance();
        long now = today.getTimeInMillis();
        // A negative stored time is taken as no wake recorded yet, so only slot 0 is filled.
        if (time0 < 0) {
            AppPreferences.getInstance().setAppLastWakeTime0(now);
        } else {
            // Builds today at 00:00:00.500; for example a slot-0 time from yesterday evening is
            // earlier, so the history shifts, while one from this morning is not.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 500);
            if (time0 < today.getTimeInMillis()) {
                AppPreferences.getInstance().setAppLastWakeTime2(AppPreferences.getInstance().getAppLastWakeTime1());
                AppPreferences.getInstance().setAppLastWakeTime1(AppPreferences.getInstance().getAppLastWakeTime0());
                AppPreferences.getInstance().setAppLastWakeTime0(now);
            }
        }
    }

    /**
     * Replays the startup loads: welcome page into the detail web view, made visible again, and
     * the home or no-network page into the main view; the readiness flags were already reset by
     * handleBackExit.
     */
    private void loadWelcomePage() {
        if (reloadWelcomeOnResume) {
            reloadWelcomeOnResume = false;
            if (mainWebView != null && detailWebView != null) {
                File welcome = WelcomePageLoader.getInstance().getWelcomeHtml();
                Logger.log("MainActivity", "welcome page path = " + welcome.getAbsolutePath());
                if (welcome.exists() && welcome.isFile()) {
                    detailWebView.loadUrl("file://" + welcome.getAbsolutePath());
                } else {
                    detailWebView.loadUrl("file:///android_asset/welcome/welcome.html");
                }
                detailWebView.setVisibility(View.VISIBLE);
                if (CommonUtils.isNetworkAvailable(this)) {
                    mainWebView.loadUrl("http://m.webapp.example/");
                } else {
                    mainWebView.loadUrl("file:///android_asset/no_network/no-network.html");
                }
                WebViewBridge.getInstance().setMainLoadStart(System.currentTimeMillis());
            }
        }
    }

    @Override
    protected void onPause() {
        Logger.log("MainActivity", "MainActivity onPause begin");
        super.onPause();
        Logger.log("MainActivity", "MainActivity onPause end");
    }

    /**
     * Off Wi-Fi the web views and their timers are paused; the activity then records the remaining
     * active time, the visible duration bucketed for the hang-up event, and unregisters the
     * network receiver.
     */
    @Override
    protected void onStop() {
        Logger.log("MainActivity", "MainActivity onStop begin");
        super.onStop();
        // On Wi-Fi the pages keep running in the background.
        if (!wifiConnected) {
            pauseWebViews();
            pauseTimers();
            resumeOnStart = true;
        }
        foreground = false;
        long now = System.currentTimeMillis();
        // Seconds since the last activity tick, so only the part not already reported by
        // activityTimer is added.
        long time = (now - lastActivityMillis) / 1000;
        StatsReporter.getInstance().setActiveTime(time);

        long passed = (now - startTimeMillis) / 1000;
        // Buckets the visible seconds: up to 60 as they are, up to 600 rounded down to tens, above
        // that 601; for example 45 stays 45, 137 gives 130 and 900 gives 601.
        long ev = passed <= 60 ? passed : passed <= 600 ? passed / 10 * 10 : 601;
        Logger.log("MainActivity", "google analytics , hung up , ev = " + ev);
        StatsReporter.getInstance().recordHungUp("reason", ev, passed);
        //友盟事件统计
        MobclickAgent.onEvent(this, "app_hung_up",
                new EventParamsBuilder().put("hung_up_from", "reason")
                        .put("apk_channel", StatsReporter.getInstance().getApkChannel())
                        .build());
        //友盟事件值统计
        MobclickAgent.onEventValue(this, "app_wake_time", null, (int) passed);
        // Pairs with the registration in onStart; the receiver is registered only while started.
        unregisterReceiver(networkReceiver);
        Logger.log("MainActivity", "MainActivity onStop end");
    }

    /**
     * WebView.onResume and onPause exist from Honeycomb on, so older versions skip these calls.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void resumeWebViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mainWebView != null) {
                mainWebView.onResume();
            }
            if (detailWebView != null) {
                detailWebView.onResume();
            }
            if (functionWebView != null) {
                functionWebView.onResume();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void pauseWebViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mainWebView != null) {
                mainWebView.onPause();
            }
            if (detailWebView != null) {
                detailWebView.onPause();
            }
            if (functionWebView != null) {
                functionWebView.onPause();
            }
        }
    }

    /**
     * WebView.resumeTimers and pauseTimers act on all web views of the process, so each call here
     * covers all three views.
     */
    private void resumeTimers() {
        if (mainWebView != null) {
            mainWebView.resumeTimers();
        }
        if (detailWebView != null) {
            detailWebView.resumeTimers();
        }
        if (functionWebView != null) {
            functionWebView.resumeTimers();
        }
    }

    private void pauseTimers() {
        if (mainWebView != null) {
            mainWebView.pauseTimers();
        }
        if (detailWebView != null) {
            detailWebView.pauseTimers();
        }
        if (functionWebView != null) {
            functionWebView.pauseTimers();
        }
    }

    /**
     * Cancels and drops each task unless it is already cancelled; a cancelled task is kept, so it
     * is not cancelled again.
     */
    private void cancelEpisodeTasks() {
        if (episodeSyncTask != null && !episodeSyncTask.isCancelled()) {
            episodeSyncTask.cancel(true);
            episodeSyncTask = null;
        }
        if (delayedEpisodeSyncTask != null && !delayedEpisodeSyncTask.isCancelled()) {
            delayedEpisodeSyncTask.cancel(true);
            delayedEpisodeSyncTask = null;
        }
    }

    /**
     * After super, tasks and handlers are stopped before the web views are destroyed and the
     * timers released, then the final run time and halt event are reported and the stats flushed.
     */
    @Override
    protected void onDestroy() {
        Logger.log("MainActivity", "MainActivity onDestroy begin");
        super.onDestroy();
        // Cancelling tasks first keeps their onPostExecute away from the player after teardown.
        cancelEpisodeTasks();
        releaseHandlers();
        destroyWebViews();
        releaseTimers();
        long now = System.currentTimeMillis();
        // Seconds since StatsReporter's last active time become the final run time.
        long time = (now - StatsReporter.getInstance().getLastActiveTime()) / 1000;
        StatsReporter.getInstance().setRunTime(time);
        StatsReporter.getInstance().commit();
        // This duration is in minutes since launch, then bucketed like onStop: 45 stays 45, 137
        // gives 130, above 600 gives 601.
        long passed = (now - StatsReporter.getInstance().getLaunchTime()) / 60000;
        long ev = passed <= 60 ? passed : passed <= 600 ? passed / 10 * 10 : 601;
        StatsReporter.getInstance().recordHalt("reason", ev, passed);
        StatsReporter.getInstance().flush();
        //友盟事件统计
        MobclickAgent.onEvent(this, "app_halt",
                new EventParamsBuilder().put("halt_from", "reason").build());
        //友盟事件值统计
        MobclickAgent.onEventValue(this, "app_run_time", null, (int) passed);
        Logger.log("MainActivity", "MainActivity onDestroy end");
    }

    private void releaseTimers() {
        if (activityTimer != null) {
            activityTimer.release();
            activityTimer = null;
        }
        if (sessionTimer != null) {
            sessionTimer.release();
            sessionTimer = null;
        }
    }

    private void releaseHandlers() {
        if (playHandler != null) {
            playHandler.removeCallbacksAndMessages(null);
            playHandler = null;
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
    }

    private void destroyWebViews() {
        if (mainWebView != null) {
            mainWebView.clearCache(true);
            mainWebView.destroy();
        }
        if (detailWebView != null) {
            detailWebView.clearCache(true);
            detailWebView.destroy();
        }
        if (functionWebView != null) {
            functionWebView.clearCache(true);
            functionWebView.destroy();
        }
    }

    /**
     * Time of the last first back press; 0 means none, so the first press always shows the toast.
     */
    private long backTime = 0;

    /**
     * Back is handled in order: leave landscape play, let a script take over, hide bars and stop
     * the player, then either exit handling when the main view is showing or return from the
     * detail view to the main one.
     */
    @Override
    public void onBackPressed() {
        // In landscape play the press only returns the player to portrait and nothing else
        // happens.
        if (playerFragment != null && playerFragment.getPlayMode() == MediaController.YiPlayMode.LANDSCAPE) {
            playerFragment.setPlayModeIfChanged(MediaController.YiPlayMode.PORTRAIT);
            return;
        }
        // A script can claim the back key; its callback runs in the web view it named, and the
        // press ends there. Without a view or callback the normal steps continue.
        if (systemBridge != null && systemBridge.isTakeOverByJS()) {
            WebView wv = systemBridge.getBackOperateWebView();
            String callback = systemBridge.getBackOperateCallback();
            if (wv != null && !TextUtils.isEmpty(callback)) {
                wv.loadUrl("javascript:" + callback + "()");
                return;
            }
        }
        // Each view is only changed if it is not already in the target state.
        if (backBar != null && backBar.getVisibility() != View.GONE) {
            backBar.setVisibility(View.GONE);
        }
        if (toolbar != null && toolbar.getVisibility() != View.GONE) {
            toolbar.setVisibility(View.GONE);
        }
        if (playerContainer != null && playerContainer.getVisibility() != View.INVISIBLE) {
            playerContainer.setVisibility(View.INVISIBLE);
            if (playerFragment != null) {
                playerFragment.stopAndReset();
            }
        }
        // A null or visible main view means there is nothing to go back to, so the double-press
        // exit check runs.
        if (mainWebView == null || mainWebView.getVisibility() == View.VISIBLE) {
            handleBackExit();
        } else {
            mainWebView.setVisibility(View.VISIBLE);
            if (detailWebView != null && detailWebView.getVisibility() == View.VISIBLE) {
                detailWebView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A second press within 3000 ms of the first sends the task to the background and resets the
     * bridge and readiness flags so onResume replays the welcome; otherwise a toast is shown and
     * the time recorded.
     */
    private void handleBackExit() {
        // For example presses at 10.0 s and 12.5 s are 2500 ms apart, so the task goes to the
        // background; a second press at 13.5 s would only show the toast again.
        if (System.currentTimeMillis() - backTime <= 3000) {
            if (welcomeTimer != null) {
                welcomeTimer.reset();
            }
            WebViewBridge.getInstance().resetWelcomeTimeSet();
            WebViewBridge.getInstance().resetInitCompleted();
            WebViewBridge.getInstance().resetWLCompleted();
            // The activity is not finished, so its fields and web views stay alive until the
            // reload on resume.
            moveTaskToBack(true);
            reloadWelcomeOnResume = true;
            mainPageReady = false;
            showWelcomeOnStart = true;
            detailPageReady = false;
        } else {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            backTime = System.currentTimeMillis();
        }
    }

    /**
     * The player fragment sees every key event first and may consume back keys before the activity
     * does.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (playerFragment != null && playerFragment.handleBackKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Stops both timers and commits the active time since the last tick and the run time since
     * StatsReporter's last active time, both in seconds.
     */
    public void onSessionPause() {
        if (activityTimer != null) {
            activityTimer.reset();
        }
        if (sessionTimer != null) {
            sessionTimer.reset();
        }
        long now = System.currentTimeMillis();
        StatsReporter.getInstance().setActiveTime((now - lastActivityMillis) / 1000);
        StatsReporter.getInstance().setRunTime((now - StatsReporter.getInstance().getLastActiveTime()) / 1000);
        StatsReporter.getInstance().commit();
    }

    /**
     * Mirrors onCreate and onStart: commits last session time as active with zero run time, then
     * restarts both timers from a fresh activity clock.
     */
    public void onSessionResume() {
        StatsReporter.getInstance().setActiveTime(StatsReporter.getInstance().getLastSessionTime());
        StatsReporter.getInstance().setRunTime(0);
        StatsReporter.getInstance().commit();
        StatsReporter.getInstance().setSource("reason");
        StatsReporter.getInstance().setActiveTime(0);
        lastActivityMillis = System.currentTimeMillis();
        if (sessionTimer != null) {
            sessionTimer.start();
        }
        if (activityTimer != null) {
            activityTimer.start();
        }
    }

    /**
     * The dialog's only button dismisses it; the dialog object is kept for the next time the
     * network drops.
     */
    private void showNoNetworkDialog() {
        if (noNetworkDialog == null) {
            noNetworkDialog = new SettingDialog.SettingDialogBuilder(this)
                    .setTitle(R.string.main_no_network_tip_title)
                    .setMessage(R.string.main_no_network_tip_message)
                    .setPositiveButton(R.string.main_no_network_tip_commit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
        }
        if (!noNetworkDialog.isShowing()) {
            noNetworkDialog.show();
        }
    }

    /**
     * Results go on to UMShareAPI so the share library can finish its own flows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles code-3 messages: a bundle with "webViewId" 1 or 2, a "callback" name and a non-empty
     * "result"; anything missing means the call is dropped.
     */
    private void runJsCallback(Bundle data) {
        if (data == null) {
            return;
        }
        // A missing id reads as -1, which matches neither view.
        int wvId = data.getInt("webViewId", -1);
        String callback = data.getString("callback");
        String result = data.getString("result");
        if (TextUtils.isEmpty(callback) || TextUtils.isEmpty(result)) {
            return;
        }
        // The callback is run only in a view that still exists; any other id falls through with wv
        // null.
        WebView wv = null;
        if (wvId == 1 && mainWebView != null) {
            wv = mainWebView;
        } else if (wvId == 2 && detailWebView != null) {
            wv = detailWebView;
        }

        if (wv != null) {
            // the result is passed as an escaped string literal
            wv.loadUrl("javascript:" + callback + "(" + BridgeUtil.toJsStringArgument(result) + ")");
        }
    }

    /**
     * Tracks the active network type between broadcasts, reports type changes to a listener set on
     * SystemBridge and shows the no-network dialog after a confirmed loss.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        private ConnectivityManager connectivityManager;
        /**
         * Type of the last network seen; null after a loss, so the next broadcast with a network
         * always counts as a change.
         */
        private NetworkInfo lastNetworkInfo;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (connectivityManager == null) {
                    connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                Logger.log("MainActivity", "networkInfo = " + networkInfo);
                // Acts on a loss, on the first broadcast, or when the type changes, for example
                // Wi-Fi to mobile; a repeat with the same type is ignored.
                if (networkInfo == null || lastNetworkInfo == null || networkInfo.getType() != lastNetworkInfo.getType()) {
                    lastNetworkInfo = networkInfo;
                    if (lastNetworkInfo != null) {
                        wifiConnected = lastNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                        if (SystemBridge.getInstance().mOnNetworkChangeListener != null) {
                            if (wifiConnected) {
                                SystemBridge.getInstance().mOnNetworkChangeListener.onWifi();
                            } else {
                                SystemBridge.getInstance().mOnNetworkChangeListener.onMobile();
                            }
                        }
                    } else {
                        // A loss is checked again 2000 ms later, and the dialog appears only if
                        // there is still no network, the bridge reports init completed and the
                        // activity is in the foreground, so a short drop while switching networks
                        // shows nothing.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lastNetworkInfo = connectivityManager.getActiveNetworkInfo();
                                if (WebViewBridge.getInstance().isInitCompleted() && foreground
                                        && lastNetworkInfo == null) {
                                    showNoNetworkDialog();
                                    if (SystemBridge.getInstance().mOnNetworkChangeListener != null) {
                                        SystemBridge.getInstance().mOnNetworkChangeListener.onNoNetwork();
                                    }
                                }
                            }
                        }, 2000);
                    }
                }
            }
        }
    }

    /**
     * Play requests from the media bridge arrive here on the main thread: code 0 for a data source
     * and code 1 for a data stream, each carrying a Bundle in msg.obj.
     */
    public class PlayHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // data source playback
                case 0:
                    // The episode fields are overwritten before the empty check, so an empty list
                    // still replaces the previous list and position.
                    Bundle dataSource = (Bundle) msg.obj;
                    episodePosition = dataSource.getInt("position");
                    episodeList = dataSource.getString("episodeList");
                    analyticsTitle = dataSource.getString("analyticsTitle");
                    analyticsUrl = dataSource.getString("analyticsUrl");
                    if (!TextUtils.isEmpty(episodeList)) {
                        onDataSource();
                    }
                    break;

                // data stream playback
                case 1:
                    Bundle dataStream = (Bundle) msg.obj;
                    episodePosition = dataStream.getInt("position");
                    episodeList = dataStream.getString("episodeList");
                    analyticsTitle = dataStream.getString("analyticsTitle");
                    analyticsUrl = dataStream.getString("analyticsUrl");
                    if (!TextUtils.isEmpty(episodeList)) {
                        onDataStream();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Parses the stored episode list on a worker thread, saves it with its position, and on
     * success reloads the player's play list on the main thread.
     */
    private class EpisodeAnalyticsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return syncEpisodes(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            reportResult(aBoolean);
        }

        /**
         * Reads the activity's episodeList field when it runs, so a later play message can change
         * what it parses.
         */
        protected Boolean syncEpisodes(Void... params) {
            if (TextUtils.isEmpty(episodeList)) {
                return false;
            }
            // Gson turns the JSON text into an EpisodeList; the saved position is the index from
            // the same play message.
            EpisodeList epList = new Gson().fromJson(episodeList, EpisodeList.class);
            EpisodeRepository.saveEpisodes(epList, episodePosition, 0);
            return true;
        }

        /**
         * Skips reloading when nothing was saved or the player is gone.
         */
        protected void reportResult(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean && playerFragment != null) {
                playerFragment.loadPlayList(true, 0);
            }
        }
    }

    /**
     * Same save as EpisodeAnalyticsTask, but first waits on a worker thread until AppHolder.ready
     * is true.
     */
    private class DelayedEpisodeSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return waitAndSyncEpisodes(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onSyncFinished(aBoolean);
        }

        protected Boolean waitAndSyncEpisodes(Void... params) {
            if (TextUtils.isEmpty(episodeList)) {
                return false;
            }

            // wait until the app is ready
            while (!AppHolder.ready) {
                // Polls every 50 ms; cancel(true) interrupts the sleep, and the task then returns
                // false without saving.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            EpisodeList epList = new Gson().fromJson(episodeList, EpisodeList.class);
            EpisodeRepository.saveEpisodes(epList, episodePosition, 0);
            return true;
        }

        /**
         * A false result, from an empty list or an interrupted wait, leaves the play list
         * untouched.
         */
        protected void onSyncFinished(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean && playerFragment != null) {
                playerFragment.loadPlayList(true, 0);
            }
        }
    }
}
