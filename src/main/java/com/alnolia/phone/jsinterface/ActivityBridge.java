package com.alnolia.phone.jsinterface;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * Registered on the main and detail web views as "AppActivity". It holds the activity and its
 * views; setters return this so they can be chained. It offers the page no method of its own.
 */
public class ActivityBridge {

    private static ActivityBridge instance;

    private Activity activity;
    private WebView mainWebView;
    private WebView detailWebView;
    private LinearLayout backBar;
    private Toolbar toolbar;

    private ActivityBridge() {
    }

    public static ActivityBridge getInstance() {
        if (instance == null) {
            instance = new ActivityBridge();
        }
        return instance;
    }

    public ActivityBridge setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public ActivityBridge setMainWebView(WebView mainWebView) {
        this.mainWebView = mainWebView;
        return this;
    }

    public ActivityBridge setDtailWebView(WebView detailWebView) {
        this.detailWebView = detailWebView;
        return this;
    }

    public ActivityBridge setBackBarLl(LinearLayout backBar) {
        this.backBar = backBar;
        return this;
    }

    public ActivityBridge setToolBar(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }
}
