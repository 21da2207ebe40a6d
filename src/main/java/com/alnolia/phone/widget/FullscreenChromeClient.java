/*
 * Handles a WebView's full-screen video requests. onShowCustomView puts the supplied view into
 * videoLayout, and onHideCustomView takes it out again and tells the WebView it is gone; the
 * listener hears of each switch. customView records whether full screen is active, so a second
 * show is refused and a hide without a show does nothing. The loading view is shown while video
 * loads and hidden on leaving full screen.
 */
package com.alnolia.phone.widget;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows a page's full-screen video view in videoLayout while nonVideoLayout hides, and gives the
 * screen back when the page leaves full screen.
 */
public class FullscreenChromeClient extends WebChromeClient {

    public interface FullscreenListener {
        void onFullscreenChanged(boolean fullscreen);
    }

    private View nonVideoLayout;
    private ViewGroup videoLayout;
    private View loadingView;
    private WebView webView;

    /**
     * Non-null only while full screen is active; both overrides test it.
     */
    private View customView;
    private CustomViewCallback customViewCallback;

    private FullscreenListener fullscreenListener;

    public FullscreenChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, WebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        this.fullscreenListener = listener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // 已在全屏时不再接受新的全屏视图
        if (customView != null) {
            // The refused view's own callback is told it is hidden, so the WebView is not left
            // waiting on a view that was never shown.
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the page's layout in place behind the video.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        videoLayout.removeView(customView);
        videoLayout.setVisibility(View.GONE);
        nonVideoLayout.setVisibility(View.VISIBLE);
        // The callback is saved and the fields cleared before it runs, so if it leads back into
        // onHideCustomView, that call finds no custom view and returns at once.
        CustomViewCallback callback = customViewCallback;
        customView = null;
        customViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (webView != null) {
            // Gives focus back to the web view once its video view has been removed.
            webView.requestFocus();
        }
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Made visible on each call; onHideCustomView hides it again.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        return super.getVideoLoadingProgressView();
    }
}
