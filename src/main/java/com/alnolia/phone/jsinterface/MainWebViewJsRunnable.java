/*
 * Runs the stored script in the bridge's main web view as a javascript: URL.
 */
package com.alnolia.phone.jsinterface;

class MainWebViewJsRunnable implements Runnable {
    String script;
    WebViewBridge bridge;

    @Override
    public void run() {
        bridge.mainWebView.loadUrl("javascript:" + script);
    }
}
