/*
 * Records playback and portal timing events, sends them as statistics GET requests, and keeps a
 * JSON settings document fetched from a config server. Callers and native code post integer codes
 * through OnEvent, postEventFromNative or setValue; each becomes a message for EventHandler on one
 * HandlerThread, which updates the shared static fields and sends a report on portal start and
 * end. A second thread refetches the config hourly into mJson, and the getVPSetting methods parse
 * it on each call. getInstance must run first because it builds the handler: earlier events are
 * dropped, and setValue needs it.
 */
package com.alnolia.media;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaStastic {
	/**
	 * Codes 5001 to 5005 are sent only by setValue with the value in obj; the others come through
	 * OnEvent or postEventFromNative with a timestamp string in obj.
	 */
	private static final int APP_NOTIFY_USER_TOUCH = 0;
	private static final int APP_NOTIFY_URL_READY = 1;
	private final static int PLAYER_NOTIFY_START = 1001;
	private final static int PLAYER_NOTIFY_STOP = 1002;
	private final static int PLAYER_NOTIFY_PREPARE = 1003;
	private final static int PLAYER_NOTIFY_SEEK = 1004;
	private static final int PLAYER_NOTIFY_BUFFER_START = 1005;
	private static final int PLAYER_NOTIFY_BUFFER_END = 1006;
	private static final int PLAYER_NOTIFY_ERROR = 1007;
	private static final int PLAYER_NOTIFY_EOF = 1008;
	private static final int PLAYER_NOTIFY_PAUSE = 1009;
	private static final int PLAYER_NOTIFY_RESUME = 1010;
	private final static int PORTAL_NOTIFY_START = 4001;
	private final static int PORTAL_NOTIFY_END = 4002;
	private final static int PORTAL_NOTIFY_RECONNECT = 4003;
	private final static int PORTAL_NOTIFY_RESPONSE = 4004;
	private final static int RTMP_NOTIFY_RECONNECT = 4100;
	private final static int SET_LIVEID = 5001;
	private final static int SET_CHANNELID = 5002;
	private final static int SET_USERID = 5003;
	private final static int SET_PORTAL_URL = 5004;
	private final static int SET_RTMP_URL = 5005;
	private HandlerThread eventThread;
	/**
	 * Static but created by the constructor, so the static senders reach the single instance's
	 * thread; it stays null until getInstance first runs.
	 */
	private static EventHandler mEventHandler = null;
	private static final String TAG = "MediaStastic";
	private Context mContext;

	private static String mUserid = "";
	private static String mChannelid;
	private static String mLiveid;
	private static String mGuid;
	private static String mPortalUrl;
	private static String mRtmpUrl;
	private static String mSendType;
	/**
	 * Sent as u2 in portal-start reports.
	 */
	private static String mTerminalType = "0";
	private static String mStartPortalTS;
	private static String mEndPortalTS;
	private static String mResponsePortalTS;
	private static String mStartPlayTS;
	private static int mReconnectPortalCount;
	private static int mReconnectRtmpCount;

	private static int mBufferCount;
	/**
	 * Set by player start and cleared by the first buffer end, so only that first buffer end
	 * overwrites mStartPlayTS.
	 */
	private static boolean mFistBuffer;
	/* android-event-reports 接口 */
	private static String mEventAddress = "http://192.168.1.106:7004/android-event-reports/";

	private static MediaStastic sInstance = null;

	static {
		// native_init runs once at class load, before any instance reaches native_setup.
		System.loadLibrary("stastic");
		native_init();
	}

	/**
	 * Goes into both the config file name and the version query parameter.
	 */
	private static String mVersion = "2.2";
	/**
	 * Raw body of the last successful config fetch; while it is empty, the getVPSetting readers
	 * return their defaults without parsing.
	 */
	private static String mJson = "";

	/**
	 * Lazy singleton with no synchronization; the first context is kept in the static instance,
	 * and later calls ignore their argument. A null context is rejected.
	 */
	public static MediaStastic getInstance(Context context) {
		if (context == null)
			throw new IllegalArgumentException("context must be activity context");
		if (sInstance == null)
			sInstance = new MediaStastic(context);
		return sInstance;
	}

	/**
	 * 判断app是运行在前台还是后台
	 * 
	 * @param context
	 *            上下文
	 * @return true if 后台 else in 前台.
	 */
	public boolean isApplicationBroughtToBackground(Context context) {

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks only at the top task's top activity: true when it belongs to another package,
		// false when it is ours or no task comes back.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	// 每1小时获取一次json
	Thread pullConfigThread = new Thread(new Runnable() {
		// Loops forever, fetching and then sleeping an hour. A 200 response replaces mJson and
		// refreshes mEventAddress; any other code or exception keeps the old values.
		public void run() {
			Log.d(TAG, "periodically pull player config thread start...");

			while (true) {
				HttpURLConnection conn = null;
				try {
					Log.d(TAG, "start pull config from server");
					// Example: package a.b and version 2.2 give
					// config_android_a.b_2.2.json?os=android&productID=a.b&version=2.2&peerID=...,
					// where peerID reads null when no Wi-Fi info is available.
					String url = "http://conf.live.example/liveconf/config_android_"
							+ mContext.getPackageName()
							+ "_"
							+ mVersion
							+ ".json?os=android"
							+ "&productID="
							+ mContext.getPackageName()
							+ "&version="
							+ mVersion
							+ "&peerID=" + getPeerid();
					URL configURL = new URL(url);
					Log.d(TAG, "pull openConnection");
					conn = (HttpURLConnection) configURL
							.openConnection();
					conn.setRequestMethod("GET");
					// Two-second read and connect timeouts keep a dead server from holding the
					// loop; a timeout lands in the catch and then in the hourly sleep.
					conn.setReadTimeout(2000);
					conn.setConnectTimeout(2000);
					Log.d(TAG, "pull getResponseCode");
					int responseCode = conn.getResponseCode();
					if (responseCode == 200) {
						Log.d(TAG, "pull getInputStream");
						// 获得服务器响应的数据
						InputStream input = conn.getInputStream();
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						int len = 0;
						byte buf[] = new byte[1024];
						// The body is gathered in 1 KB chunks and decoded with the platform
						// default charset; it is stored as is, without the gzip step named in the
						// logs.
						while ((len = input.read(buf)) != -1)
							os.write(buf, 0, len);
						Log.d(TAG, "pull uncompress(os.toString()) start");
						mJson = os.toString();
						Log.d(TAG, "pull json=" + mJson);
						Log.d(TAG, "pull uncompress(os.toString()) end");
						// Read after mJson is replaced, so the address comes from the new config;
						// a missing key gives the built-in address.
						mEventAddress = getVPSettingString("event.address", 0,
								"http://192.168.1.106:7004/android-event-reports/");
						Log.d(TAG, "event address: " + mEventAddress);
						input.close();
						os.close();
						if (conn != null)
							conn.disconnect();
					} else {
						Log.d(TAG, "访问失败" + responseCode);
						conn.disconnect();
					}

					// In the background the thread sleeps for Long.MAX_VALUE. An interrupt sends
					// it through the catch into the hourly sleep, so the next fetch needs the hour
					// or a second interrupt.
					if (isApplicationBroughtToBackground(mContext)) {
						Log.d(TAG, "checkout to background");
						Thread.sleep(Long.MAX_VALUE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (conn != null)
						conn.disconnect();
				}
				try {
					Log.d(TAG, "pull config thread go to sleep...");
					Thread.sleep(1000 * 60 * 60);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	});

	/**
	 * Interrupts only in TIMED_WAITING, which covers both the hourly and the background sleep; the
	 * last log line prints either way.
	 */
	public void setThreadInterrupt() {
		Thread.State state = pullConfigThread.getState();
		if (state == Thread.State.TIMED_WAITING) {
			Log.d(TAG, "interrupt before");
			pullConfigThread.interrupt();
			Log.d(TAG, "interrupt after");
		}
		Log.d(TAG, "pull config thread is not sleeping");
	}

	/**
	 * mEventHandler is assigned before native_setup receives the weak reference that
	 * postEventFromNative later unwraps.
	 */
	private MediaStastic(Context context) {
		mContext = context;

		eventThread = new HandlerThread("HttpCommunication");
		eventThread.start();
		mEventHandler = new EventHandler(eventThread.getLooper());
		pullConfigThread.start();

		native_setup(new WeakReference<MediaStastic>(this));
	}

	/**
	 * Releases only native state; the handler thread, the config thread and the singleton stay
	 * alive.
	 */
	public void destroy() {
		native_finalize();
	}

	/**
	 * Drops queued messages not yet handled, including pending setValue updates; fields already
	 * applied keep their values.
	 */
	public void reset() {
		mEventHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Posts like OnEvent, but only while the weakly referenced instance can still be reached.
	 */
	private static void postEventFromNative(Object mediastastic_ref, int what) {
		MediaStastic mediaStastic = (MediaStastic) ((WeakReference) mediastastic_ref)
				.get();
		if (mediaStastic == null) {
			return;
		}

		if (mEventHandler != null) {
			Message m = mEventHandler.obtainMessage(what);
			m.obj = getTimeStamp();
			mEventHandler.sendMessage(m);
		}
	}

	/**
	 * The timestamp is taken on the caller's thread at post time, so a queue delay does not shift
	 * recorded times.
	 */
	static public void OnEvent(int what) {
		if (mEventHandler != null) {
			Message m = mEventHandler.obtainMessage(what);
			m.obj = getTimeStamp();
			mEventHandler.sendMessage(m);
		}
	}

	/**
	 * Keys must match exactly, and unknown keys are ignored. Values are applied on the handler
	 * thread in queue order, so an event posted afterwards sees them.
	 */
	public static void setValue(String key, String value) {
		Log.d(TAG, "key:" + key + " value:" + value);
		if (key.compareTo("mPortalUrl") == 0) {
			Message m = mEventHandler.obtainMessage(SET_PORTAL_URL, -1, -1,
					value);
			mEventHandler.sendMessage(m);
		} else if (key.compareTo("mRtmpUrl") == 0) {
			Message m = mEventHandler.obtainMessage(SET_RTMP_URL, -1, -1,
					value);
			mEventHandler.sendMessage(m);
		} else if (key.compareTo("mLiveid") == 0) {
			Message m = mEventHandler.obtainMessage(SET_LIVEID, -1, -1,
					value);
			mEventHandler.sendMessage(m);
		} else if (key.compareTo("mChannelid") == 0) {
			Message m = mEventHandler.obtainMessage(SET_CHANNELID, -1, -1,
					value);
			mEventHandler.sendMessage(m);
		} else if (key.compareTo("mUserid") == 0) {
			Message m = mEventHandler.obtainMessage(SET_USERID, -1, -1,
					value);
			mEventHandler.sendMessage(m);
		}
	}

	/**
	 * 获取peerid ，格式： 本机MAC去掉冒号和逗号的字符串+固定尾串004V
	 * 
	 * @return peerid
	 */
	private String getPeerid() {
		// Example: MAC 02:00:00:00:00:00 gives 020000000000004V. A null MAC gives null004V, and a
		// missing context, Wi-Fi service or connection info returns null.
		String strPeerid = null;
		WifiInfo wifiInfo = null;
		WifiManager wifiManager = null;
		if (strPeerid == null && mContext != null) {
			wifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					strPeerid = wifiInfo.getMacAddress();
					strPeerid = strPeerid + "004V";
					strPeerid = strPeerid.replaceAll(":", "");
					strPeerid = strPeerid.replaceAll(",", "");
				}
			}
		}
		return strPeerid;
	}

	/**
	 * A UUID string holds 32 hex digits once its four dashes are removed, so substring keeps all
	 * of them.
	 */
	private String getGuid() {
		mGuid = UUID.randomUUID().toString();
		mGuid = mGuid.replaceAll("-", "");
		mGuid = mGuid.substring(0, 32);
		return mGuid;
	}

	private static String getTimeStamp() {
		return String.valueOf(System.currentTimeMillis());
	}

	private String getAPPVersionCodeFromAPP() {
		String versionName = "0.0";
		if (mContext != null) {
			String packname = mContext.getPackageName();
			PackageManager packageManager = mContext.getPackageManager();
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(
						packname, 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionName;
	}

	/**
	 * Walks the dotted path, descending while a tag names an object. A tag naming a non-object, or
	 * missing, ends the walk with optInt of it. A tag naming an array also ends the walk, and only
	 * as the second-to-last tag is field last of element i read: tags [player, list, id] with i=1
	 * read player.list[1].id. A path ending on an object returns the default.
	 */
	private static int getJsonInt(String[] tags, int i, int default_value)
			throws JSONException {
		JSONObject object = new JSONObject(mJson);
		for (int j = 0; j < tags.length; j++) {
			if (object.optJSONArray(tags[j]) != null) {
				if (j == tags.length - 2) {
					JSONArray array = object.getJSONArray(tags[j]);
					if (array.getJSONObject(i).has(tags[tags.length - 1])) {
						default_value = array.getJSONObject(i).getInt(
								tags[tags.length - 1]);
					}
				}
				break;
			} else if (object.optJSONObject(tags[j]) == null) {
				default_value = object.optInt(tags[j], default_value);
				break;
			}
			object = object.getJSONObject(tags[j]);
		}
		return default_value;
	}

	/**
	 * Same walk as getJsonInt. In the array case getString throws when the field is missing, and
	 * getVPSettingString turns that into the default, as it does for an index out of range.
	 */
	private static String getJsonString(String[] tags, int i,
			String default_value) throws JSONException {
		JSONObject object = new JSONObject(mJson);
		for (int j = 0; j < tags.length; j++) {
			if (object.optJSONArray(tags[j]) != null) {
				if (j == tags.length - 2) {
					JSONArray array = object.getJSONArray(tags[j]);
					if (array.getJSONObject(i).optString(tags[tags.length - 1]) != null) {
						default_value = array.getJSONObject(i).getString(
								tags[tags.length - 1]);
					}
				}
				break;
			} else if (object.optJSONObject(tags[j]) == null) {
				default_value = object.optString(tags[j], default_value);
				break;
			}
			object = object.getJSONObject(tags[j]);
		}
		return default_value;
	}

	/**
	 * Every tag but the last must name an object and the last an array; anything else throws, and
	 * the caller returns 0. Example: a.b where b holds three items gives 3.
	 */
	private static int getJsonArraylength(String[] tags) throws JSONException {
		JSONObject object = new JSONObject(mJson);
		for (int j = 0; j < tags.length - 1; j++) {
			object = object.getJSONObject(tags[j]);
		}
		JSONArray array = object.getJSONArray(tags[tags.length - 1]);
		return array.length();
	}

	/**
	 * i is used only when the path crosses an array. Parse errors and index errors return defaultValue.
	 */
	public static int getVPSettingInt(String key, int i, int defaultValue) {
		Log.d(TAG, "key:" + key + ", value:" + defaultValue);
		int value = defaultValue;
		try {
			// Each call reparses the whole document; a key such as event.address splits on the
			// literal dot into [event, address].
			if (!mJson.isEmpty()) {
				String[] tags = key.split("\\.");
				value = getJsonInt(tags, i, defaultValue);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static String getVPSettingString(String key, int i, String defaultValue) {
		Log.d(TAG, "key:" + key + ", value:" + defaultValue);
		String value = defaultValue;
		try {
			if (!mJson.isEmpty()) {
				// The i argument matters only when the path crosses an array; numeric values come
				// back in string form.
				String[] tags = key.split("\\.");
				value = getJsonString(tags, i, defaultValue);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static int getVPSettingArrayLength(String key) {
		Log.d(TAG, "getVPSettingArrayLength " + key);
		int length = 0;
		try {
			if (!mJson.isEmpty()) {
				String[] tags = key.split("\\.");
				length = getJsonArraylength(tags);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return length;
	}

	private String uncompress(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));
			GZIPInputStream gzip;

			gzip = new GZIPInputStream(in);

			byte[] buffer = new byte[256];
			int n = 0;
			while ((n = gzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}

			// toString()使用平台默认编码，也可以显式的指定如toString("GBK")
			return out.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String compress(String str) throws IOException {
		// Null or empty input is returned as is; otherwise the platform-default bytes are gzipped.
		if (str == null || str.length() == 0) {
			return str;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(str.getBytes());
		gzip.close();
		// ISO-8859-1 keeps each gzip byte as one char, so the bytes come back unchanged.
		return out.toString("ISO-8859-1");
	}

	/**
	 * Only the two portal types build the u1..u19 list; any other type sends just u=livedata.
	 * The values set through setValue are URL-encoded (an unset one stays "null"). This runs on
	 * the handler thread, so later events wait until the request returns. Only the status is
	 * checked, and a failed request is not retried.
	 */
	private void HttpGet(int type) {
		StringBuilder builder = new StringBuilder(
				"http://stats.example?");
		builder.append("u=livedata&");
		// Start and end reports share u3, u6, u7, u12, u15, u17, u18 and u19; u17 carries the 0 or
		// 1 that the handler wrote to mSendType just before the call.
		if (type == PORTAL_NOTIFY_START) {
			builder.append("u1=&");
			builder.append("u2=" + mTerminalType + "&");
			builder.append("u3=" + mStartPortalTS + "&u4=&u5=&");
			builder.append("u6=" + Uri.encode(mRtmpUrl) + "&");
			builder.append("u7=" + mGuid + "&");
			builder.append("u8=&u9=&");
			builder.append("u10=1&u11=1&");
			builder.append("u12=" + Uri.encode(mChannelid) + "&");
			builder.append("u13=" + getPeerid() + "&");
			builder.append("u14=" + Uri.encode(mUserid) + "&");
			builder.append("u15=" + Uri.encode(mLiveid) + "&");
			builder.append("u16=&");
			builder.append("u17=" + mSendType + "&");
			builder.append("u18=" + mReconnectPortalCount + "&");
			builder.append("u19=" + Uri.encode(mPortalUrl));
		} else if (type == PORTAL_NOTIFY_END) {
			builder.append("u1=quality&");
			builder.append("u2=&");
			builder.append("u3=" + mStartPortalTS + "&");
			builder.append("u4=" + mResponsePortalTS + "&");
			builder.append("u5=" + mStartPlayTS + "&");
			builder.append("u6=" + Uri.encode(mRtmpUrl) + "&");
			builder.append("u7=" + mGuid + "&");
			// These counters were zeroed by the last player start, so they count since then. u5 is
			// the first buffer-end time, or the player start time if no buffer has ended yet.
			builder.append("u8=" + mReconnectRtmpCount + "&");
			builder.append("u9=" + mBufferCount + "&");
			builder.append("u10=&u11=&");
			builder.append("u12=" + Uri.encode(mChannelid) + "&");
			builder.append("u13=&u14=&");
			builder.append("u15=" + Uri.encode(mLiveid) + "&");
			builder.append("u16=" + mEndPortalTS + "&");
			builder.append("u17=" + mSendType + "&");
			builder.append("u18=" + mReconnectPortalCount + "&");
			builder.append("u19=" + Uri.encode(mPortalUrl));
		}
		Log.d(TAG, builder.toString());
		try {
			URL url = new URL(builder.toString());
			Log.d(TAG, "get openConnection");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");

			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			conn.setRequestProperty("Host", "stats.example:80");
			conn.setRequestProperty("Referer", "http://stats.example");
			Log.d(TAG, "get getResponseCode");
			// getResponseCode performs the request; the response body is never read.
			int code = conn.getResponseCode();
			if (code == 200) {
				Log.d(TAG, "GET success");
			} else {
				Log.d(TAG, "GET failed " + code);
			}
			conn.disconnect();
		} catch (ProtocolException e) {
			Log.d(TAG, "get ProtocolException");
			e.printStackTrace();
		} catch (MalformedURLException e) {
			Log.d(TAG, "get MalformedURLException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(TAG, "get IOException");
			e.printStackTrace();
		}
	}

	private void HttpPost(int event, String time) {
		try {
			URL url = new URL(mEventAddress);
			Log.d(TAG, "post openConnection");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);

			String json = "[{" + "\"uid\":\"" + mGuid + "\", " + "\"event\":"
					+ event + "," + "\"time\":" + time + "," + "\"name\":" + "\""
					+ getPeerid() + "\"" + "}]";
			Log.d(TAG, "post getOutputStream");
			OutputStream outStream = conn.getOutputStream();
			Log.d(TAG, "post outStream.write");
			outStream.write(json.getBytes());
			Log.d(TAG, "post outStream.flush");
			outStream.flush();
			Log.d(TAG, "post outStream.close");
			outStream.close();
			Log.d(TAG, "post getResponseCode");
			int code = conn.getResponseCode();
			if (code == 200) {
				Log.d(TAG, "Post success");
			} else {
				Log.d(TAG, "Post failed " + code);
			}
		} catch (ProtocolException ex) {
			Log.d(TAG, "post ProtocolException");
			ex.printStackTrace();
		} catch (MalformedURLException ex) {
			Log.d(TAG, "post MalformedURLException");
			ex.printStackTrace();
		} catch (IOException ex) {
			Log.d(TAG, "post IOException");
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on eventThread's looper, so handler-side writes to the static report fields happen on
	 * one thread in message order.
	 */
	private class EventHandler extends Handler {
		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A user-touch event starts a new report id; every later report carries this mGuid
			// until the next touch, and reports sent before any touch carry null.
			case APP_NOTIFY_USER_TOUCH:
				mGuid = getGuid();
				Log.d(TAG, "user touch");
				break;
			case APP_NOTIFY_URL_READY:
				break;
			case PLAYER_NOTIFY_START:
				Log.d(TAG, "player start...");
				// Resets the per-play counters; the start time stands in for mStartPlayTS until
				// the first buffer end replaces it.
				mFistBuffer = true;
				mBufferCount = 0;
				mReconnectRtmpCount = 0;
				mStartPlayTS = (String) msg.obj;
				mReconnectPortalCount = 0;
				break;
			case PLAYER_NOTIFY_STOP:
				Log.d(TAG, "player stop...");
				break;
			case PLAYER_NOTIFY_BUFFER_START:
				Log.d(TAG, "buffer start...");
				mBufferCount += 1;
				break;
			case PLAYER_NOTIFY_BUFFER_END:
				Log.d(TAG, "buffer end...");
				if (mFistBuffer) {
					mStartPlayTS = (String) msg.obj;
					mFistBuffer = false;
				}
				break;
			case PORTAL_NOTIFY_START:
				Log.d(TAG, "portal start");
				// obj is the posting-time string set by OnEvent or postEventFromNative.
				mStartPortalTS = (String) msg.obj;
				mSendType = "0";
				HttpGet(PORTAL_NOTIFY_START);
				break;
			case PORTAL_NOTIFY_END:
				Log.d(TAG, "portal end");
				mEndPortalTS = (String) msg.obj;
				mSendType = "1";
				HttpGet(PORTAL_NOTIFY_END);
				break;
			case PORTAL_NOTIFY_RECONNECT:
				mReconnectPortalCount += 1;
				break;
			case PORTAL_NOTIFY_RESPONSE:
				mResponsePortalTS = (String) msg.obj;
				break;
			case RTMP_NOTIFY_RECONNECT:
				mReconnectRtmpCount += 1;
				break;
			case SET_LIVEID:
				// SET values arrive only from setValue, so they take effect in queue order with
				// the events.
				mLiveid = (String) msg.obj;
				break;
			case SET_CHANNELID:
				mChannelid = (String) msg.obj;
				break;
			case SET_USERID:
				mUserid = (String) msg.obj;
				break;
			case SET_PORTAL_URL:
				mPortalUrl = (String) msg.obj;
				Log.d(TAG, "set portal url: " + mPortalUrl);
				break;
			case SET_RTMP_URL:
				mRtmpUrl = (String) msg.obj;
				Log.d(TAG, "set rtmp url: " + mRtmpUrl);
				break;
			// PREPARE, SEEK, ERROR, EOF, PAUSE and RESUME have no case here, so those codes only
			// log this error.
			default:
				Log.e(TAG, "Unknown message type " + msg.what);
			}
		}
	}

	private static final native void native_init();

	/**
	 * Receives a WeakReference wrapping this instance, the form postEventFromNative casts its
	 * first argument back to.
	 */
	private final native void native_setup(Object mediaplayer_this);

	private final native void native_finalize();
}
