/*
 * Lazily creates one AsyncHttpClient wired to a PersistentCookieStore and exposes thin wrappers
 * for its default headers and cookies. Headers added here stay on the client for every later
 * request until they are removed. Cookie reads and clears go through the same store the client
 * uses, so they affect every request that shares this client.
 */
package com.alnolia.phone.http;

import com.alnolia.phone.app.AppHolder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.List;

/**
 * 页面http请求（AppHttpClient）共用的AsyncHttpClient，持有其自定义请求头和cookie。
 * cookie保存在PersistentCookieStore中，重启后仍然有效。
 */
public class VisibilityListener {

    private static VisibilityListener instance;

    private AsyncHttpClient httpClient;
    private PersistentCookieStore cookieStore;

    private VisibilityListener() {
        httpClient = new AsyncHttpClient();
        // getInstance must not run before AppHolder has a context, which the application's
        // onCreate sets.
        cookieStore = new PersistentCookieStore(AppHolder.getInstance().getContext());
        httpClient.setCookieStore(cookieStore);
    }

    public static synchronized VisibilityListener getInstance() {
        if (instance == null) {
            instance = new VisibilityListener();
        }
        return instance;
    }

    public AsyncHttpClient getHttpClient() {
        return httpClient;
    }

    /** 之后的每个请求都带上该请求头 */
    public void addHeader(String name, String value) {
        // The header stays on the shared client until removeHeader or removeAllHeaders.
        httpClient.addHeader(name, value);
    }

    public void removeHeader(String name) {
        httpClient.removeHeader(name);
    }

    public void removeAllHeaders() {
        httpClient.removeAllHeaders();
    }

    public List<Cookie> getCookies() {
        return cookieStore.getCookies();
    }

    public void clearCookies() {
        cookieStore.clear();
    }
}
