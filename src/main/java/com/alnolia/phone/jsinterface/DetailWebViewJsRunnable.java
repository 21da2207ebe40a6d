/*
 * Runs the stored script in the bridge's detail web view as a javascript: URL.
 */
package com.alnolia.phone.jsinterface;

class DetailWebViewJsRunnable implements Runnable {
    String script;
    WebViewBridge bridge;

    @Override
    public void run() {
        bridge.detailWebView.loadUrl("javascript:" + script);
    }
}
