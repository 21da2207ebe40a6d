/*
 * Answers named requests from page JavaScript: CallAndroid parses the parameter string as a JSON
 * object and hands it to a private handler chosen by the method name. Each handler returns a JSON
 * string, either a {"code":0,"data":{...}} object built here or one of BridgeUtil's default, error
 * or no-method strings. Some handlers only read device or app state. Others keep state in the
 * single shared instance: which web view and function take over the back action, whether
 * pull-to-refresh is on, and listeners that later call a named page function through a javascript:
 * URL. The main and detail web views must be set before pages register back, refresh or network
 * callbacks, since those handlers reject or skip a missing view.
 */
package com.alnolia.phone.jsinterface;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.app.AppHolder;
import com.alnolia.phone.app.KankanPlayerApplication;
import com.alnolia.phone.jpush.KkpJpushUtil;
import com.alnolia.phone.log.Logger;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.stats.StatsReporter;
import com.alnolia.phone.util.AppPreferences;
import com.alnolia.phone.util.ClipboardUtil;
import com.alnolia.phone.util.CommonUtils;
import com.alnolia.phone.util.DataClearUtil;
import com.alnolia.phone.util.LocationUtil;
import com.alnolia.phone.welcome.WelcomePageLoader;
import com.alnolia.phone.widget.SwipeRefreshLayout;
import com.alnolia.phone.widget.VideoEnabledWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemBridge {
	
	public static final String JS_INTERFACE_ALIAS = "AppSystem";
	
	/**
	 * Created on the first getInstance call and then reused, so all the state below is shared by
	 * every caller of the bridge.
	 */
	private static SystemBridge instance;
	/**
	 * Static but filled by the constructor, so it holds BridgeUtil's default string once
	 * getInstance has run; handlers return it for a success that carries no data.
	 */
	private static String defaultReturnString;
	
	//对应主web
	private WebView mainWebView;
	
	//对应详情web
	private VideoEnabledWebView detailWebView;
	
	//通过javascript接管返回操作(不让原生控制)
	private boolean takeOverByJs;
	//对应takeOverByJs的callback
	private String backOperateCallback;
	//对应backOperateCallback的web
	private WebView backOperateWebView;
	
	//刷新是否可以使用
	private boolean refreshEnable;
	//设置了刷新callback的web
	private WebView refreshWebView;
	//下拉刷新回调的方法
	private String refreshCallback;
	//下拉刷新监听
	public SystemBridge.OnRefreshListener mOnRefreshListener;
	/**
	 * Set only between resetRefreshView finding an active refresh and the posted run that stops
	 * it.
	 */
	private SwipeRefreshLayout swipeRefreshLayout;
	
	//网络变化回调的web和方法
	private WebView networkWebView;
	/**
	 * Function names called on networkWebView for no network, mobile data and Wi-Fi; each must
	 * pass isCallbackName before the listener is built.
	 */
	private String noNetworkCallback;
	private String mobileCallback;
	private String wifiCallback;
	//网络变化监听
	public OnNetworkChangeListener mOnNetworkChangeListener;
	
	private SystemBridge() {
		defaultReturnString = BridgeUtil.getDefaultReturnString();
	}
	public static SystemBridge getInstance() {
		if (instance == null) {
			instance = new SystemBridge();
		}
		return instance;
	}
	
	/**
	 * The main and detail views set here are the only views handlers can pick; ids 1 and 2 in page
	 * requests map to them.
	 */
	public void setMainWebView(WebView mainWebView){
		this.mainWebView = mainWebView;
	}
	public void setDetailWebView(final VideoEnabledWebView detailWebView){
		this.detailWebView = detailWebView;
	}
	
	/**
	 * WebView calls this method on a background thread, not the UI thread, which is why handlers
	 * that touch views post their work. params must be non-empty JSON object text even for methods
	 * that read nothing from it, e.g. CallAndroid("GetVersion", "{}"); text that is not a JSON
	 * object ends in the catch below with the error string. Method names are case-sensitive, and
	 * "enableLog" starts lower case, unlike the others.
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
			case "GetConnectionType":
				result = getConnectionType();
				break;
			case "GetUserLocation":
				result = getUserLocation();
				break;
			case "GetVersion":
				result = getVersion();
				break;
			case "GetVersionCode":
				result = getVersionCode();
				break;
			case "TakeOverBackOperate":
				result = takeOverBackOperate(paramJson);
				break;
			case "SetListener":
				result = setListener(paramJson);
				break;
			case "EnableRefresh":
				result = enableRefresh(paramJson.optInt("enable"));
				break;
			case "SetGoogleAnalyticsTid":
				result = setGoogleAnalyticsTid(paramJson);
				break;
			case "ResetRefreshView":
				result = resetRefreshView();
				break;
			case "GetCacheSize":
				result = getCacheSize();
				break;
			case "ClearCache":
				result = clearCache();
				break;
			case "EnableGoogleReportByEc":
				result = enableGoogleReportByEc(paramJson);
				break;
			case "EnablePush":
				result = enablePush(paramJson);
				break;
			case "UpdateWelcomePage":
				result = updateWelcomePage(paramJson);
				break;
			case "CopyStringToClipBoard":
				result = copyStringToClipBoard(paramJson);
				break;
			case "enableLog":
				result = enableLog(paramJson);
				break;
			// Unknown names get the no-method string, which is distinct from the error string
			// returned for bad parameters.
			default:
				result = BridgeUtil.getNoMethodReturnString();
				break;
			}

		} catch (JSONException e) {
			result = BridgeUtil.getErrorReturnString();
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * An empty or null type from NetworkStateManager counts as success with no data, unlike
	 * getVersion, which treats an empty value as an error.
	 */
	private String getConnectionType() {
		String result;
		String netType = NetworkStateManager.getInstance().getConnectionType();
		if (!TextUtils.isEmpty(netType)) {
			try {
				JSONObject data = new JSONObject();
				data.put("connectiontype", netType);
				JSONObject object = new JSONObject();
				object.put("code", 0).put("data", data);
				result = object.toString();
			} catch (JSONException e) {
				result = BridgeUtil.getErrorReturnString();
				e.printStackTrace();
			}
		} else {
			result = defaultReturnString;
		}
		return result;
	}
	
	/**
	 * With no fix (null from LocationUtil) the plain default string comes back, so a page has to
	 * check for the data field; accuracy is in metres and the coordinates are in degrees.
	 */
	private String getUserLocation() {
		String result;
		Location location = LocationUtil.getLocation();
		if(location != null) {
			try {
				JSONObject data = new JSONObject();
				data.put("accuracy", location.getAccuracy());
				data.put("longitude", location.getLongitude());
				data.put("latitude", location.getLatitude());
				JSONObject object = new JSONObject();
				object.put("code", 0);
				object.put("data", data);
				result = object.toString();
			} catch (JSONException e) {
				result = BridgeUtil.getErrorReturnString();
				Logger.debug("SystemBridge", e.getMessage());
			}
		} else {
			result = defaultReturnString;
		}
		return result;
	}
	
	private String getVersion() {
		String version = CommonUtils.getVersionName();
		if (!TextUtils.isEmpty(version)) {
			try {
				JSONObject data = new JSONObject();
				data.put("version", version);
				JSONObject object = new JSONObject();
				object.put("code", 0).put("data", data);
				return object.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return BridgeUtil.getErrorReturnString();
	}
	
	/**
	 * The version code is always reported, even 0, since an int has no empty case to check.
	 */
	private String getVersionCode() {
		String result;
		int code = CommonUtils.getVersionCode();
		try {
			JSONObject data = new JSONObject();
			data.put("versionCode", code);
			JSONObject object = new JSONObject();
			object.put("code", 0).put("data", data);
			result = object.toString();
		} catch (JSONException e) {
			result = BridgeUtil.getErrorReturnString();
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Example: {"takeover":1,"webviewid":2,"callback":"page.onBack"} selects the detail view,
	 * stores "page.onBack" and sets takeOverByJs. The same call with "webviewid":3, or with 2
	 * before setDetailWebView has run, returns the error string and leaves the back action with
	 * native code. The key here is lower-case "webviewid", while the network listener reads
	 * "webviewId".
	 */
	private String takeOverBackOperate(JSONObject paramJson) {
		String result;
		int takeOverInt = paramJson.optInt("takeover");
		// 0 or a missing "takeover" key hands the back operation back to native code without
		// checking the other keys; so does a call whose web or callback fails below.
		takeOverByJs = false;
		if (takeOverInt == 0) {
			return defaultReturnString;
		}
		int webViewId = paramJson.optInt("webviewid");
		if (webViewId == 1 && mainWebView != null) {
			backOperateWebView = mainWebView;
		} else if (webViewId == 2 && detailWebView != null){
			backOperateWebView = detailWebView;
		} else {
			return BridgeUtil.getErrorReturnString();
		}
		String callback = paramJson.optString("callback");
		// On a rejected name, backOperateWebView has already changed while backOperateCallback
		// keeps its earlier value, and takeOverByJs stays false.
		if (!isCallbackName(callback)) {
			result = BridgeUtil.getErrorReturnString();
		} else {
			backOperateCallback = callback;
			takeOverByJs = true;
			result = defaultReturnString;
		}
		return result;
	}
	/**
	 * The stored callback and web view are only set as a valid pair when this returns true.
	 */
	public boolean isTakeOverByJS(){
		return takeOverByJs;
	}
	/**
	 * Accepts only a dot-separated path of JavaScript-style identifiers, e.g. "onBack" or
	 * "app.ui.onBack_2", and rejects "onBack()", "a b" or "1abc". Stored names are spliced into
	 * "javascript:" + name + "()", so the check keeps every such URL a bare call with no
	 * arguments.
	 */
	private static boolean isCallbackName(String name) {
		return name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
	}
	public String getBackOperateCallback(){
		return backOperateCallback;
	}
	public WebView getBackOperateWebView(){
		return backOperateWebView;
	}
	
	/**
	 * "MainWebView" needs the main view to be set. "DetailWebView" is accepted even when no detail
	 * view is set; refreshWebView is then null and onRefresh does nothing.
	 */
	private String setRefreshListener(String webView, String callback) {
		String result;
		if (TextUtils.isEmpty(webView) || TextUtils.isEmpty(callback) || !isCallbackName(callback)) {
			result = BridgeUtil.getErrorReturnString();
		} else {
			if ("MainWebView".equals(webView) && mainWebView != null) {
				refreshWebView = mainWebView;
			} else if ("DetailWebView".equals(webView)) {
				refreshWebView = detailWebView;
			} else {
				return BridgeUtil.getErrorReturnString();
			}
			refreshCallback = callback;
			// Built once and reused: later registrations only swap refreshWebView and
			// refreshCallback, which the listener reads each time it fires, so the newest
			// registration wins.
			if (mOnRefreshListener == null) {
				mOnRefreshListener = new SystemBridge.OnRefreshListener() {
		            @Override
		            public void onRefresh() {
		                if (refreshWebView != null) {
							// Posted to the web view so that loadUrl runs on its UI thread,
							// whatever thread fired onRefresh.
							refreshWebView.post(new Runnable() {
		                        @Override
		                        public void run() {
									refreshWebView.loadUrl("javascript:" + refreshCallback + "()");
		                        }
		                    });
		                }
		            }
		        };
			}
			result = defaultReturnString;
		}
		return result;
	}
	
	/**
	 * The key "webviewId" picks 1 for main or 2 for detail, and all three callback names must pass
	 * isCallbackName. Example:
	 * {"listenertype":"OnNetworkChange","webviewId":1,"noNetwork":"net.off","mobile":"net.cell","wifi":"net.wifi"}
	 * makes onWifi load javascript:net.wifi() in the main view.
	 */
	private String setNetworkChangeListener(JSONObject paramJson) {
		String result;
		if (paramJson == null) {
			result = BridgeUtil.getErrorReturnString();
		} else {
			// Cleared first, so any failed registration leaves no network listener at all rather
			// than the earlier one.
			mOnNetworkChangeListener = null;
			int webViewId = paramJson.optInt("webviewId");
			if (webViewId == 1) {
				networkWebView = mainWebView;
			} else if (webViewId == 2) {
				networkWebView = detailWebView;
			} else {
				return BridgeUtil.getErrorReturnString();
			}
			if (networkWebView == null) {
				return BridgeUtil.getErrorReturnString();
			}
			noNetworkCallback = paramJson.optString("noNetwork");
			mobileCallback = paramJson.optString("mobile");
			wifiCallback = paramJson.optString("wifi");
			if(TextUtils.isEmpty(noNetworkCallback) || TextUtils.isEmpty(mobileCallback) ||TextUtils.isEmpty(wifiCallback)
					|| !isCallbackName(noNetworkCallback) || !isCallbackName(mobileCallback) || !isCallbackName(wifiCallback)) {
				result = BridgeUtil.getErrorReturnString();
			} else {
				// Events are handed to KankanPlayerApplication.runOnUiThread so that each loadUrl
				// runs there; the view and the names are read when an event fires, not when the
				// listener is built.
				mOnNetworkChangeListener = new OnNetworkChangeListener(){

					@Override
					public void onNoNetwork() {
						KankanPlayerApplication.getInstance().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								networkWebView.loadUrl("javascript:" + noNetworkCallback + "()");
							}
						});
					}

					@Override
					public void onMobile() {
						KankanPlayerApplication.getInstance().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								networkWebView.loadUrl("javascript:" + mobileCallback + "()");
							}
						});
					}

					@Override
					public void onWifi() {
						KankanPlayerApplication.getInstance().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								networkWebView.loadUrl("javascript:" + wifiCallback + "()");
							}
						});
					}
					
				};
				result = defaultReturnString;
			}
		}
		return result;
	}
	
	/**
	 * Dispatches on "listenertype", which must be "OnRefresh" or "OnNetworkChange"; any other
	 * value, or none, returns the error string.
	 */
	private String setListener(JSONObject paramJson) {
		String result;
		if (paramJson == null) {
			result = BridgeUtil.getErrorReturnString();
		} else {
			String listenerType = paramJson.optString("listenertype");
			if (TextUtils.isEmpty(listenerType)) {
				result = BridgeUtil.getErrorReturnString();
			} else {
				switch (listenerType) {
				case "OnRefresh":
					result = setRefreshListener(paramJson.optString("webview"), paramJson.optString("callback"));
					break;
				case "OnNetworkChange":
					result = setNetworkChangeListener(paramJson);
					break;
				default:
					result = BridgeUtil.getErrorReturnString();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * False until a page calls EnableRefresh with a non-zero value.
	 */
	public boolean isRefreshEnable(){
		return refreshEnable;
	}
	/**
	 * Any non-zero int turns refresh on. A value of 0, a missing "enable" key or a non-numeric
	 * value (optInt gives 0) turns it off.
	 */
	private String enableRefresh(int enable){
		if (enable == 0) {
			refreshEnable = false;
		} else {
			refreshEnable = true;
		}
		return defaultReturnString;
	}
	
	/**
	 * Stores the new tracking id and rebuilds the tracker between onSessionPause and
	 * onSessionResume, so the session is paused while StatsReporter swaps trackers; an empty "tid"
	 * changes nothing.
	 */
	private String setGoogleAnalyticsTid(JSONObject paramJson) {
		String result;
		if (paramJson == null) {
			result = BridgeUtil.getErrorReturnString();
		} else {
			String tid = paramJson.optString("tid");
			if (TextUtils.isEmpty(tid)) {
				result = BridgeUtil.getErrorReturnString();
			} else {
				MainActivity.getInstance().onSessionPause();
				AppPreferences.getInstance().setGoogleAnalyticsTid(tid);
				StatsReporter.getInstance().refreshTracker();
				Logger.debug("SystemBridge", "tid = " + AppPreferences.getInstance().getGoogleAnalyticsTid());
				MainActivity.getInstance().onSessionResume();
				result = defaultReturnString;
			}
		}
		return result;
	}
	
	/**
	 * Always returns the default string, whether or not a refresh was stopped and whether or not
	 * MainActivity exists.
	 */
	private String resetRefreshView() {
		if(MainActivity.getInstance() != null) {
			swipeRefreshLayout = MainActivity.getInstance().getRefreshLayout();
			if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
				// Acts only while a refresh is showing. The layout is stopped on its own thread,
				// and the field is released afterwards; each posted run stops the layout it was given.
				final SwipeRefreshLayout layout = swipeRefreshLayout;
				layout.post(new Runnable() {
					@Override
					public void run() {
						layout.setRefreshing(false);
						swipeRefreshLayout = null;
					}
				});
			}
		}
		return defaultReturnString;
	}
	
	/**
	 * Needs AppHolder's context; without it, or when DataClearUtil gives empty text, the page gets
	 * the error string. The size goes back as text, unparsed.
	 */
	private String getCacheSize() {
		String result;
		Context context = null;
		if (AppHolder.getInstance() != null && AppHolder.getInstance().getContext() != null) {
			context = AppHolder.getInstance().getContext();
		} else {
			return BridgeUtil.getErrorReturnString();
		}
		String sizeStr = DataClearUtil.getTotalCacheSizeText(context);
		if (!TextUtils.isEmpty(sizeStr)) {
			try {
				JSONObject data = new JSONObject().put("cacheSize", sizeStr);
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
	
	/**
	 * Follows the same context rule as getCacheSize; success is reported as soon as
	 * DataClearUtil.clearAll returns.
	 */
	private String clearCache() {
		Context context = null;
		if (AppHolder.getInstance() != null && AppHolder.getInstance().getContext() != null) {
			context = AppHolder.getInstance().getContext();
		} else {
			return BridgeUtil.getErrorReturnString();
		}
		DataClearUtil.clearAll(context);
		return defaultReturnString;
	}
	
	/**
	 * Applies the switch only when "versionName" equals StatsReporter's own version name. A
	 * mismatch still returns the default string, so the page cannot tell a skipped request from an
	 * applied one. Example: {"ec":"play","enable":1} with the app's current version name enables
	 * key "play"; any other version name does nothing.
	 */
	private String enableGoogleReportByEc(JSONObject paramJson) {
		String result;
		if (paramJson == null) {
			result = BridgeUtil.getErrorReturnString();
		} else {
			String versionName = paramJson.optString("versionName");
			String key = paramJson.optString("ec");
			if(TextUtils.isEmpty(versionName) || TextUtils.isEmpty(key)) {
				result = BridgeUtil.getErrorReturnString();
			} else {
				int value = paramJson.optInt("enable");
				boolean enable = false;
				if (value != 0) {
					enable = true;
				}
				if (StatsReporter.getInstance().getVersionName().equals(versionName)) {
					StatsReporter.getInstance().setReportEnabled(key, enable);
				}
				result = defaultReturnString;
			}
			
		}
		return result;
	}
	
	/**
	 * The context is checked before the parameters. An "enable" value of 0, or a missing key,
	 * stops push through KkpJpushUtil; any other value resumes it.
	 */
	private String enablePush(JSONObject paramJson) {
		String result;
		Context context = null;
		if (AppHolder.getInstance() != null && AppHolder.getInstance().getContext() != null) {
			context = AppHolder.getInstance().getContext();
		} else {
			return BridgeUtil.getErrorReturnString();
		}
		if (paramJson == null) {
			result = BridgeUtil.getErrorReturnString();
		} else {
			int enable = paramJson.optInt("enable");
			if (enable == 0) {
				KkpJpushUtil.stopJpush(context);
			} else {
				KkpJpushUtil.resumeJpush(context);
			}
			result = defaultReturnString;
		}
		return result;
	}
	
	private String updateWelcomePage(JSONObject paramJson) {
		String result;
		if (paramJson == null) {
			result = BridgeUtil.getErrorReturnString();
		} else {
			String url = paramJson.optString("url");
			String md5 = paramJson.optString("md5");
			if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
				result = BridgeUtil.getErrorReturnString();
			} else {
				WelcomePageLoader.getInstance().download(url, md5);
				result = defaultReturnString;
			}
		}
		return result;
	}
	
	/**
	 * The label defaults to "string" only when the "label" key is absent; an empty or missing
	 * "text" is rejected.
	 */
	private String copyStringToClipBoard(JSONObject paramJson) {
		String result;
		if (paramJson == null) {
			result = BridgeUtil.getErrorReturnString();
		} else {
			String text = paramJson.optString("text");
			if (TextUtils.isEmpty(text)) {
				result = BridgeUtil.getErrorReturnString();
			} else {
				String label = paramJson.optString("label", "string");
				ClipboardUtil.copyText(AppHolder.getInstance().getContext(), label, text);
				result = defaultReturnString;
			}
		}
		return result;
	}
	
	/**
	 * A missing "enable" key falls back to 0 and so turns logging off.
	 */
	private String enableLog(JSONObject paramJson) {
		String result;
		if (paramJson == null) {
			result = BridgeUtil.getErrorReturnString();
		} else {
			int enable = paramJson.optInt("enable",0);
			if (enable == 0) {
				Logger.setEnabled(false, 0);
			} else {
				Logger.setEnabled(true, 3);
			}
			result = defaultReturnString;
		}
		return result;
	}
	/**
	 * The listener built in setRefreshListener answers by calling the registered refresh function
	 * in its web view.
	 */
	public interface OnRefreshListener {
        void onRefresh();
    }
	/**
	 * Each method maps to one of the three names stored by setNetworkChangeListener: onNoNetwork
	 * to "noNetwork", onMobile to "mobile" and onWifi to "wifi".
	 */
	public interface OnNetworkChangeListener {
		void onNoNetwork();
		void onMobile();
		void onWifi();
	}
}
