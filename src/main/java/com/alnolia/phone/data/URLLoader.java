/*
 * Fetches text over HttpURLConnection and turns it into objects with one shared Gson. Both GET and
 * POST go through request, and parse then strips any wrapper with getJsonString before Gson runs.
 * The Type overload of loadObject additionally unwraps Response envelopes, and loadKonkaResponse
 * unwraps KonkaUserResponse. The Referer set by setReferer is state on the singleton and is sent
 * with each later request, POST included. Network, HTTP status and parse failures are logged and
 * give null, or -1 from loadObjectStatus.
 */
package com.alnolia.phone.data;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.alnolia.phone.log.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 从服务器加载文本和JSON对象。GET请求带上setReferer设置的referer（设置后一直有效），
 * 失败时返回null。
 */
public class URLLoader {
    private static final String TAG = "URLLoader";

    // 客户端能解析的最高接口版本
    private static final int API_VERSION = 1;

    /**
     * Fifteen seconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 15 * 1000;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed loader
     * to other threads.
     */
    private static volatile URLLoader sInstance = null;

    private final Gson mGson = new Gson();

    /**
     * Null means no Referer header is sent.
     */
    private String mReferer;

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from building two loaders.
     */
    public static URLLoader getInstance() {
        if (sInstance == null) {
            synchronized (URLLoader.class) {
                if (sInstance == null) {
                    sInstance = new URLLoader();
                }
            }
        }
        return sInstance;
    }

    private URLLoader() {
    }

    public void setReferer(String referer) {
        mReferer = referer;
    }

    public Gson getGson() {
        return mGson;
    }

    /**
     * 接口版本不高于客户端支持的版本即可解析；没有apiVersion的旧接口为0。
     */
    public boolean isCompatibleApiVersion(int apiVersion) {
        // With API_VERSION 1, versions 0 and 1 pass and 2 fails. loadObject only logs the mismatch
        // and still returns data.
        return apiVersion <= API_VERSION;
    }

    /**
     * 去掉JSON前后的包裹（如 "var x = {...};" 或回调函数），返回第一个 { 或 [ 到最后一个 } 或 ]
     * 之间的文本；没有JSON时返回null。
     */
    public String getJsonString(String text) {
        if (text == null) {
            return null;
        }
        // firstIndex picks the earlier of the openers that occur. For "cb([{...}])" start is the
        // '[' at index 3 and end is the ']' at 9, giving "[{...}]".
        int start = firstIndex(text.indexOf('{'), text.indexOf('['));
        int end = Math.max(text.lastIndexOf('}'), text.lastIndexOf(']'));
        // start < 0 means neither opener occurs. end < start covers text such as "} {", where no
        // closer follows the opener.
        if (start < 0 || end < start) {
            return null;
        }
        return text.substring(start, end + 1);
    }

    /**
     * Treats -1 as absent, so a missing bracket cannot win Math.min.
     */
    private static int firstIndex(int a, int b) {
        if (a < 0) {
            return b;
        }
        if (b < 0) {
            return a;
        }
        return Math.min(a, b);
    }

    /**
     * GET请求，返回响应内容，失败返回null
     */
    public String load(String url) {
        return request(url, null);
    }

    /**
     * A non-null form turns the call into a UTF-8 form POST. The body is written before
     * getResponseCode, which sends the request.
     */
    private String request(String url, String form) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (mReferer != null) {
                conn.setRequestProperty("Referer", mReferer);
            }
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // Only 200 counts as success; any other status, including other 2xx codes, is logged
            // and returns null.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.warn(TAG, "load " + url + " failed:" + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // Decodes with the charset named in Content-Type, or UTF-8 when none is given.
                return IOUtils.toString(in, charsetOf(conn.getContentType()));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.warn(TAG, "load " + url + " failed:" + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Example: "text/html; Charset=\"GBK\"" gives GBK. Parameters are split on ';', matched
     * case-insensitively, and stripped of quotes.
     */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length()).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }

    /**
     * Example: pairs (name, "a b") and (tag, null) give "name=a+b&tag=", since a null value keeps
     * its key with an empty value. An empty list gives an empty body, which is still sent as a
     * POST.
     */
    private String encodeForm(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
            if (pair.getValue() != null) {
                sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Null text, as after a failed load, comes back null from getJsonString. Malformed JSON is
     * caught, logged and mapped to null.
     */
    private <T> T parse(String text, Type type) {
        String json = getJsonString(text);
        if (json == null) {
            return null;
        }
        try {
            return mGson.fromJson(json, type);
        } catch (JsonParseException e) {
            Logger.warn(TAG, "parse failed:" + e.getMessage());
            return null;
        }
    }

    public <T> T loadObject(String url, Class<T> clazz) {
        return parse(load(url), clazz);
    }

    public <T> T loadObject(URLRequest request, Class<T> clazz) {
        // URLRequest.toString builds the final URL with the parameters it has collected.
        return loadObject(request.toString(), clazz);
    }

    /**
     * type为Response&lt;T&gt;时返回其data（error.code不为0时返回null），否则返回解析出的对象。
     */
    @SuppressWarnings("unchecked")
    public <T> T loadObject(String url, Type type) {
        // Only the Type overloads unwrap envelopes; the Class overloads return a parsed Response
        // as it is.
        Object object = parse(load(url), type);
        if (object instanceof Response) {
            Response<?> response = (Response<?>) object;
            // A newer apiVersion is logged but not rejected, so data is still returned.
            if (!isCompatibleApiVersion(response.apiVersion)) {
                Logger.warn(TAG, "incompatible apiVersion " + response.apiVersion + ": " + url);
            }
            // A missing error object counts as success, as does code 0.
            if (response.error != null && response.error.code != 0) {
                Logger.warn(TAG, "error code " + response.error.code + ": " + url);
                return null;
            }
            // The cast is unchecked. A caller expecting the wrong T gets a ClassCastException
            // where it uses the result.
            return (T) response.data;
        }
        return (T) object;
    }

    public <T> T loadObject(URLRequest request, Type type) {
        return loadObject(request.toString(), type);
    }

    /**
     * POST表单params，解析返回的JSON
     */
    public <T> T loadObject(String url, List<NameValuePair> params, Class<T> clazz) {
        // params must not be null, because encodeForm iterates it. UTF-8 is a charset every Java
        // runtime supports, so the catch only satisfies the checked exception.
        try {
            return parse(request(url, encodeForm(params)), clazz);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * 返回响应的error.code：没有error为0，加载或解析失败为-1
     */
    public int loadObjectStatus(String url, Type type) {
        // Results that are not a Response, and load or parse failures, give -1.
        Object object = parse(load(url), type);
        if (!(object instanceof Response)) {
            return -1;
        }
        Response<?> response = (Response<?>) object;
        // Unlike loadObject, this ignores apiVersion and returns the code even when it is
        // non-zero, so callers can branch on it.
        return response.error == null ? 0 : response.error.code;
    }

    /**
     * 康佳接口的返回，type为KonkaUserResponse&lt;T&gt;，返回其data
     */
    public Object loadKonkaResponse(String url, Type type) {
        // Any parsed object that is not a KonkaUserResponse gives null, the same as a failure.
        Object object = parse(load(url), type);
        if (object instanceof KonkaUserResponse) {
            return ((KonkaUserResponse<?>) object).data;
        }
        return null;
    }
}
