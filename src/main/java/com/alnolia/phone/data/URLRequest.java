/*
 * Accumulates encoded parameters in a buffer and joins them to the base URL only in toString, so
 * any number of parameters can be appended before the URL is read. The format fixed at
 * construction decides both the pair syntax and how toString attaches the buffer.
 */
package com.alnolia.phone.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 在URL后追加参数。参数格式：0为查询串 "?name=value&name2=value2"，
 * 1为路径式 "name,value/name2,value2/"（list.pad的接口）。
 */
public class URLRequest {
    public static final int FORMAT_QUERY = 0;
    public static final int FORMAT_PATH = 1;

    private final String mUrl;
    private final int mFormat;
    private final StringBuilder mParams = new StringBuilder();

    public URLRequest(String url) {
        this(url, FORMAT_QUERY);
    }

    public URLRequest(String url, int format) {
        mUrl = url;
        mFormat = format;
    }

    /**
     * Names and values are UTF-8 URL-encoded. In path format only the value has '+' turned into
     * %20, so name "a b" and value "x y" give "a+b,x%20y/".
     */
    public void appendQueryParameter(String name, String value) {
        if (mFormat == FORMAT_PATH) {
            // 路径中的空格写作%20
            mParams.append(encode(name)).append(',')
                    .append(encode(value).replace("+", "%20")).append('/');
        } else {
            if (mParams.length() > 0) {
                mParams.append('&');
            }
            mParams.append(encode(name)).append('=').append(encode(value));
        }
    }

    public void appendQueryParameter(String name, int value) {
        appendQueryParameter(name, String.valueOf(value));
    }

    /**
     * null becomes an empty string, so a null value still emits its name, as in "q=".
     */
    private static String encode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    @Override
    public String toString() {
        if (mParams.length() == 0) {
            return mUrl;
        }
        if (mFormat == FORMAT_PATH) {
            // Path format adds a '/' only when the base lacks one, so "list" plus "type,1/" gives
            // "list/type,1/".
            return mUrl.endsWith("/") ? mUrl + mParams : mUrl + "/" + mParams;
        }
        // Query format merges with any existing query: "a?x=1" plus "y=2" gives "a?x=1&y=2", while
        // "a?" gives "a?y=2".
        if (!mUrl.contains("?")) {
            return mUrl + "?" + mParams;
        }
        return mUrl.endsWith("?") || mUrl.endsWith("&") ? mUrl + mParams : mUrl + "&" + mParams;
    }
}
