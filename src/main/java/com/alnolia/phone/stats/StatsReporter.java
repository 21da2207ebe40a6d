/*
 * Collects analytics hits in memory and sends them over HTTP to the collect endpoint. Each record
 * or report method builds a pageview or event hit through newHit, which stamps the current tid,
 * client id, app version, channel and source; queue then appends the hit. Event categories turned
 * off with setReportEnabled are dropped before queuing. flush takes the queued hits under the lock
 * and posts them one by one on a single background thread. Session counters stay in fields until
 * commit writes them to shared preferences together with the commit time.
 */
package com.alnolia.phone.stats;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnolia.phone.app.AppHolder;
import com.alnolia.phone.log.Logger;
import com.alnolia.phone.util.AppPreferences;
import com.alnolia.phone.util.CommonUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Google Analytics 统计（measurement protocol）。每次 record/report 排队一条 hit，flush() 时在后台线程发送。
 * 会话时间（活跃时间、运行时间）由 commit() 保存在 preferences 里。
 */
public class StatsReporter {
    private static final String TAG = "StatsReporter";
    private static final String COLLECT_URL = "http://www.google-analytics.com/collect";

    private static StatsReporter instance;

    /**
     * Guarded by this. flush swaps its contents out, so hits recorded while sending wait for the
     * next flush.
     */
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    /**
     * Event categories (ec) to drop. Pageviews do not pass through event and are never filtered.
     */
    private final Set<String> disabledCategories = new HashSet<String>();
    /**
     * A single thread, so hits are posted in queue order and successive flushes run one after
     * another.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Set when the singleton is built on the first getInstance call, which is not necessarily when
     * the process starts.
     */
    private final long launchTime = System.currentTimeMillis();
    private String tid;
    private String source;
    private long activeTime;
    private long runTime;

    public static synchronized StatsReporter getInstance() {
        if (instance == null) {
            instance = new StatsReporter();
        }
        return instance;
    }

    private StatsReporter() {
        // Hits copy tid from this field, so a changed tid setting has no effect until
        // refreshTracker runs again.
        refreshTracker();
    }

    private SharedPreferences preferences() {
        // Needs AppHolder's context to be set first, which the application's onCreate does; mode 0
        // means the file is private to the app.
        return AppHolder.getInstance().getContext().getSharedPreferences("Kankanplayer_preferences", 0);
    }

    /**
     * 重新读取 tid，之后的 hit 使用新的 tid
     */
    public synchronized void refreshTracker() {
        tid = AppPreferences.getInstance().getGoogleAnalyticsTid();
        Logger.debug(TAG, "tracker tid = " + tid);
    }

    /**
     * ec must match the category strings passed to event, such as "app_player_error". Enabling a
     * category that was never disabled changes nothing.
     */
    public synchronized void setReportEnabled(String ec, boolean enable) {
        if (enable) {
            disabledCategories.remove(ec);
        } else {
            disabledCategories.add(ec);
        }
    }

    public String getVersionName() {
        return CommonUtils.getVersionName();
    }

    public String getApkChannel() {
        return CommonUtils.getChannel(AppHolder.getInstance().getContext());
    }

    public String getH5Version() {
        return AppPreferences.getInstance().getH5Version();
    }

    public synchronized void setSource(String source) {
        this.source = source;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    // ---- 会话时间 ----

    public synchronized void setActiveTime(long seconds) {
        activeTime = seconds;
    }

    public synchronized void setRunTime(long seconds) {
        runTime = seconds;
    }

    /**
     * 上次 commit 的时间(ms)，还没有 commit 过时为启动时间
     */
    public long getLastActiveTime() {
        // Falls back to launchTime, so before the first commit the gap is measured from this
        // object's creation.
        return preferences().getLong("stats_last_active_time", launchTime);
    }

    /**
     * 上次保存的活跃时间(s)
     */
    public long getLastSessionTime() {
        return preferences().getLong("stats_active_time", 0);
    }

    /**
     * Editor.commit writes synchronously, so this call blocks on disk I/O while holding the lock
     * that recording also needs.
     */
    public synchronized void commit() {
        preferences().edit()
                .putLong("stats_active_time", activeTime)
                .putLong("stats_run_time", runTime)
                .putLong("stats_last_active_time", System.currentTimeMillis())
                .commit();
    }

    // ---- hits ----

    public void recordPageView(String url) {
        Map<String, String> hit = newHit("pageview");
        hit.put("dl", url);
        queue(hit);
    }

    public void recordPage(String title, String url) {
        event("app_vv", title, url, null);
    }

    public void recordPush(String title, String content) {
        event("app_push", title, content, null);
    }

    public void recordHungUp(String from, long ev, long passed) {
        // The count ev goes into the label as text, while the elapsed time becomes the numeric
        // event value.
        event("app_hung_up", from, String.valueOf(ev), passed);
    }

    public void recordHalt(String from, long ev, long passed) {
        event("app_halt", from, String.valueOf(ev), passed);
    }

    public void reportScanResult(String result) {
        event("app_scan_qr_code", "scan", result, null);
    }

    public void reportUpdate(String version) {
        event("app_update", getVersionName(), version, null);
    }

    public void reportMainLoadCost(long during) {
        // For example, a during of 3 gives the label "3s" and the value 3.
        event("app_main_load_cost", "load", during + "s", during);
    }

    public void reportOuterUrl(String url) {
        event("app_pv_outer", "open", url, null);
    }

    public void reportCompletion(String url, int durationType, int duration) {
        event("app_player_completion", url, String.valueOf(durationType), (long) duration);
    }

    public void reportError(String url, int frameworkErr, int implErr) {
        // For example, codes 1 and -1004 give the label "1_-1004".
        event("app_player_error", url, frameworkErr + "_" + implErr, null);
    }

    private void event(String ec, String ea, String el, Long ev) {
        // Only the category check holds the lock here; newHit and queue each take the lock
        // themselves.
        synchronized (this) {
            if (disabledCategories.contains(ec)) {
                Logger.debug(TAG, "report disabled, ec = " + ec);
                return;
            }
        }
        Map<String, String> hit = newHit("event");
        hit.put("ec", ec);
        hit.put("ea", ea);
        hit.put("el", el);
        // A null value stays in the map and is skipped when the body is built, so the hit is sent
        // without an ev field.
        hit.put("ev", ev == null ? null : String.valueOf(ev));
        queue(hit);
    }

    private synchronized Map<String, String> newHit(String type) {
        // LinkedHashMap keeps insertion order, so the posted body lists the fields in this order,
        // starting with v=1.
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("v", "1");
        hit.put("tid", tid);
        hit.put("cid", getClientId());
        hit.put("t", type);
        hit.put("av", getVersionName());
        hit.put("cd1", getApkChannel());
        // source stays null until setSource is called, and null fields are left out of the
        // request.
        hit.put("cs", source);
        return hit;
    }

    private synchronized void queue(Map<String, String> hit) {
        hits.add(hit);
    }

    // 设备上第一次统计时生成，之后一直使用
    private String getClientId() {
        SharedPreferences preferences = preferences();
        String cid = preferences.getString("google_analytics_cid", null);
        // The first use stores a random UUID in the same preferences file; later calls reuse the
        // stored value, so hits from this install share one cid.
        if (cid == null) {
            cid = UUID.randomUUID().toString();
            preferences.edit().putString("google_analytics_cid", cid).commit();
        }
        return cid;
    }

    /**
     * 在后台线程发送排队的 hit
     */
    public void flush() {
        final List<Map<String, String>> sending;
        synchronized (this) {
            // The copy and clear happen under the lock, so recording can continue while the
            // background thread sends.
            sending = new ArrayList<Map<String, String>>(hits);
            hits.clear();
        }
        // No task is submitted when there is nothing to send.
        if (sending.isEmpty()) {
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                for (Map<String, String> hit : sending) {
                    post(hit);
                }
            }
        });
    }

    private void post(Map<String, String> hit) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : hit.entrySet()) {
                // Null values are dropped. Values are URL-encoded as UTF-8 while keys are appended
                // as they are, so an el of "a b" becomes el=a+b.
                if (field.getValue() == null) {
                    continue;
                }
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            byte[] data = body.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(COLLECT_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Fixed-length streaming needs the exact byte count, which is why the body is turned
            // into bytes before connecting.
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            // Reading the response code completes the request; the code is only logged and the hit
            // is not sent again.
            Logger.debug(TAG, "hit " + body + " -> " + connection.getResponseCode());
        } catch (Exception e) {
            // Any failure, including a 10 s connect or read timeout, is logged and that hit is
            // dropped; the loop in flush moves on to the next one.
            Logger.warn(TAG, "hit failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
