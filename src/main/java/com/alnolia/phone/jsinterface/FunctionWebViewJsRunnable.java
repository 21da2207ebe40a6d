/*
 * Runs the stored script in the bridge's function web view as a javascript: URL.
 */
package com.alnolia.phone.jsinterface;

class FunctionWebViewJsRunnable implements Runnable {
    String script;
    WebViewBridge bridge;

    @Override
    public void run() {
        bridge.functionWebView.loadUrl("javascript:" + script);
    }
}
