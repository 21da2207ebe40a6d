/*
 * Answers utility requests from page JavaScript through CallAndroid, which parses params as a JSON
 * object and passes it to a handler chosen by the method name: the device id, the app channel, a
 * toast or a log line. Each handler returns a JSON string, either a {"code":0,"data":{...}} object
 * or one of BridgeUtil's default, error or no-method strings. The single shared instance also
 * caches the device-id answer after the first success.
 */
package com.alnolia.phone.jsinterface;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alnolia.phone.app.AppHolder;
import com.alnolia.phone.app.KankanPlayerApplication;
import com.alnolia.phone.log.Logger;
import com.alnolia.phone.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilBridge {

	public static final String JS_INTERFACE_ALIAS = "AppUtility";
	private static UtilBridge instance;
	/**
	 * Held per instance here, unlike the static copy in SystemBridge, and set once in the
	 * constructor.
	 */
	private String defaultReturnString;
	/**
	 * imei keeps the raw id from CommonUtils and cachedImeiResult keeps the finished JSON. Both
	 * stay empty until a lookup succeeds, so a failed lookup is retried on the next call.
	 */
	private String imei;
	private String cachedImeiResult;

	private UtilBridge() {
		defaultReturnString = BridgeUtil.getDefaultReturnString();
	}

	public static UtilBridge getInstance() {
		if (instance == null) {
			instance = new UtilBridge();
		}
		return instance;
	}

	/**
	 * params must be JSON object text even for GetIMEI and GetChannel, which read nothing from it.
	 * Unlike SystemBridge, a parse failure returns the no-method string, not the error string.
	 */
	@JavascriptInterface
	public String CallAndroid(String methodName, String params) {
		String result;
		if (TextUtils.isEmpty(methodName) || TextUtils.isEmpty(params)) {
			return BridgeUtil.getErrorReturnString();
		}
		try {
			JSONObject paramJson = new JSONObject(params);
			switch (methodName) {
			case "GetIMEI":
				result = getImei();
				break;
			case "GetChannel":
				result = getChannel();
				break;
			case "Toast":
				result = showToast(paramJson);
				break;
			case "Log":
				result = writeLog(paramJson);
				break;

			default:
				result = BridgeUtil.getNoMethodReturnString();
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = BridgeUtil.getNoMethodReturnString();
		}
		return result;
	}

	/**
	 * The first non-empty answer is cached as the full JSON string and returned as it is on every
	 * later call; an empty id gives the error string and a fresh CommonUtils.getDeviceId call next
	 * time.
	 */
	private String getImei() {
		if (!TextUtils.isEmpty(cachedImeiResult)) {
			return cachedImeiResult;
		}
		if(TextUtils.isEmpty(imei)){
			imei = CommonUtils.getDeviceId();
		}
		String result;
		if(TextUtils.isEmpty(imei)) {
			result = BridgeUtil.getErrorReturnString();
		} else {
			try {
				JSONObject data = new JSONObject();
				data.put("imei", imei);
				JSONObject object = new JSONObject();
				object.put("code", 0);
				object.put("data", data);
				cachedImeiResult = object.toString();
				result = cachedImeiResult;
			} catch (JSONException e) {
				e.printStackTrace();
				result = BridgeUtil.getErrorReturnString();
			}
		}
		return result;
	}

	/**
	 * Returns the default string once "text" is non-empty, even when no application instance
	 * exists and no toast is shown. The toast is posted to the UI thread because WebView does not
	 * call bridge methods on that thread.
	 */
	private String showToast(JSONObject paramJson) {
		String result;
		if (paramJson == null) {
			result = BridgeUtil.getErrorReturnString();
		} else {
			final String text = paramJson.optString("text");
			if(TextUtils.isEmpty(text)) {
				result = BridgeUtil.getErrorReturnString();
			} else {
				if (KankanPlayerApplication.getInstance() != null) {
					KankanPlayerApplication.getInstance().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(KankanPlayerApplication.getInstance(),
									text, Toast.LENGTH_SHORT).show();
						}
					});

				}
				result = defaultReturnString;
			}

		}
		return result;
	}

	/**
	 * The level must be verbose, debug, info, warn or error in lower case; any other level gives
	 * the no-method string. An empty or missing "tag" falls back to "UtilBridge". Example:
	 * {"level":"warn","text":"slow"} calls Logger.warn("UtilBridge", "slow").
	 */
	private String writeLog(JSONObject paramJson) {
		String result;
		if(paramJson == null) {
			result = BridgeUtil.getErrorReturnString();
		} else {
			String level = paramJson.optString("level");
			String text = paramJson.optString("text");
			if (TextUtils.isEmpty(level) || TextUtils.isEmpty(text)) {
				result = BridgeUtil.getErrorReturnString();
			} else {
				String tag = paramJson.optString("tag");
				switch (level) {
				case "verbose":
					if (TextUtils.isEmpty(tag)) {
						Logger.verbose("UtilBridge", text);
					} else {
						Logger.verbose(tag, text);
					}
					result = defaultReturnString;
					break;
				case "debug":
					if (TextUtils.isEmpty(tag)) {
						Logger.debug("UtilBridge", text);
					} else {
						Logger.debug(tag, text);
					}
					result = defaultReturnString;
					break;
				case "info":
					if (TextUtils.isEmpty(tag)) {
						Logger.info("UtilBridge", text);
					} else {
						Logger.info(tag, text);
					}
					result = defaultReturnString;
					break;
				case "warn":
					if (TextUtils.isEmpty(tag)) {
						Logger.warn("UtilBridge", text);
					} else {
						Logger.warn(tag, text);
					}
					result = defaultReturnString;
					break;
				case "error":
					if (TextUtils.isEmpty(tag)) {
						Logger.error("UtilBridge", text);
					} else {
						Logger.error(tag, text);
					}
					result = defaultReturnString;
					break;
				default:
					result = BridgeUtil.getNoMethodReturnString();
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Needs AppHolder's context; an empty channel from CommonUtils gives the error string rather
	 * than an empty value.
	 */
	private String getChannel() {
		String result;
		Context context = null;
		if (AppHolder.getInstance() != null && AppHolder.getInstance().getContext() != null) {
			context = AppHolder.getInstance().getContext();
		} else {
			return BridgeUtil.getErrorReturnString();
		}
		String channel = CommonUtils.getChannel(context);
		if (!TextUtils.isEmpty(channel)) {
			try {
				JSONObject data = new JSONObject().put("channel", channel);
				JSONObject object = new JSONObject().put("code", 0).put("data", data);
				result = object.toString();
			} catch (JSONException e) {
				result = BridgeUtil.getErrorReturnString();
				e.printStackTrace();
			}
		} else {
			result = BridgeUtil.getErrorReturnString();
		}
		return result;
	}
}
