/*
 * Lets JavaScript in two WebViews make HTTP calls through native code, and manage the headers and
 * cookies held by the VisibilityListener singleton. CallAndroid picks a handler by interface name
 * and parses the payload as JSON. The handler returns a status string at once, and any request
 * runs in the background. ParseHtmlFromUrl uses jsoup inside JsoupTask. HttpRequest uses the
 * shared AsyncHttpClient, and SendResultTask packages successful responses. Results reach the page
 * by running the named JavaScript callback through loadUrl in the WebView chosen by id 1 or 2.
 * Bodies are split into 20000-character pieces, each tagged with count and index.
 */
package com.alnolia.phone.jsinterface;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alnolia.phone.http.VisibilityListener;
import com.alnolia.phone.log.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class HttpBridge {

	public static final String JS_INTERFACE_ALIAS = "AppHttpClient";

	/**
	 * Target for webViewId 1 (and the next field for id 2). Each stays null until its setter runs,
	 * and callbacks for an id whose WebView is null are silently skipped.
	 */
	private WebView mainWebView;
	private WebView detailWebView;
	private static HttpBridge instance;
	/**
	 * Holds SendResultTasks that are still in flight. Success callbacks add to it, each task
	 * removes itself when it finishes, and clearSendResultTask cancels whatever remains.
	 */
	private List<SendResultTask> sendResultTasks = Collections.synchronizedList(new ArrayList<SendResultTask>());
	
	private AsyncHttpClient httpClient;
	
	/**
	 * Returned synchronously once a call is accepted. For request calls the actual outcome comes
	 * later through the JavaScript callback.
	 */
	private String defaultReturnString;

	private HttpBridge() {
		super();
		httpClient = VisibilityListener.getInstance().getHttpClient();
		defaultReturnString = BridgeUtil.getDefaultReturnString();
	}

	/**
	 * Created lazily on the first call and reused afterwards. The constructor takes the client and
	 * the default string from those singletons at that moment.
	 */
	public static HttpBridge getInstance() {
		if (instance == null) {
			instance = new HttpBridge();
		}
		return instance;
	}

	public void setMainWv(WebView wv) {
		mainWebView = wv;
	}

	public void setDetailWv(WebView wv) {
		detailWebView = wv;
	}

	/**
	 * Both arguments must be non-empty and the data must parse as a JSON object, otherwise the
	 * error string is returned. An unknown interface name also yields the error string. A
	 * JSONException thrown by a handler, such as removeHeaders, is caught here and mapped to the
	 * same error string.
	 */
	@JavascriptInterface
	public String CallAndroid(String interfaceName, String intefaceData) {
		
		String result = null;
		
		if (TextUtils.isEmpty(interfaceName) || TextUtils.isEmpty(intefaceData)) {
			result = BridgeUtil.getErrorReturnString();
			return result;
		}
		
		try {
			JSONObject dataJson = new JSONObject(intefaceData);
			switch (interfaceName) {
			case "ParseHtmlFromUrl":
				result = parseHtmlFromUrl(dataJson);
				break;
			case "HttpRequest":
				result = httpRequest(dataJson);
				break;
			case "AddHeaders":
				result = addHeaders(dataJson);
				break;
			case "RemoveHeaders":
				result = removeHeaders(dataJson);
				break;
			case "GetCookies":
				result = getCookies();
				break;
			case "ClearAllCookies":
				result = clearAllCookies();
				break;
			default:
				result = BridgeUtil.getErrorReturnString();
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = BridgeUtil.getErrorReturnString();
		}
		
		return result;
	}

	/**
	 * Requires token, url, callback and a webViewId of 1 or 2, read under the camel-case key
	 * "webViewId". Unlike the HttpRequest handlers, params is optional here. The request is queued
	 * and the default string is returned before it runs.
	 */
	private String parseHtmlFromUrl(JSONObject dataJson) {

		if (dataJson == null) {
			return BridgeUtil.getErrorReturnString();
		}

		String token = dataJson.optString("token");// 回调用的标识token
		String url = dataJson.optString("url");// 请求url
		int webViewId = dataJson.optInt("webViewId");// webviewid
														// 1---mainwebview,2---detailwebview
		String callback = dataJson.optString("callback");// 回调方法
		String requestType = dataJson.optString("requestType");// 请求方式 GET or POST
		String cookies = dataJson.optString("cookies");//  cookies
		String params = dataJson.optString("params");// 请求参数
		String headers = dataJson.optString("headers");// 自定义请求头
		String userAgent = dataJson.optString("userAgent");// User-Agent设置

		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(url) || TextUtils.isEmpty(callback)
				|| !(webViewId == 1 || webViewId == 2)) {
			return BridgeUtil.getErrorReturnString();
		}

		JsoupEntity entity = new JsoupEntity();
		entity.mToken = token;
		entity.mUrl = url;
		entity.mWebViewId = webViewId;
		entity.mCallback = callback;
		// Only the exact string "POST" selects POST; an empty, missing or lowercase value falls
		// back to GET.
		if ("POST".equals(requestType)) {
			entity.mReqType = JsoupReqType.POST;
		}else{
			entity.mReqType = JsoupReqType.GET;
		}
		entity.mCookies = cookies;
		entity.mParams = params;
		entity.mHeaders = headers;
		entity.mUserAgent = userAgent;

		JsoupTask task = new JsoupTask();
		// On Honeycomb and later, plain execute runs tasks one at a time. Using
		// THREAD_POOL_EXECUTOR lets several fetches run in parallel, as execute already did on
		// older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(entity);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entity);
		}

		return defaultReturnString;
	}

	private class JsoupTask extends AsyncTask<JsoupEntity, Void, JsoupEntity> {

		@Override
		protected JsoupEntity doInBackground(JsoupEntity... params) {
			return executeRequest(params);
		}

		@Override
		protected void onPostExecute(JsoupEntity result) {
			deliverResult(result);
		}

		/**
		 * Runs on the background thread and fills the result fields on the same entity. mCode
		 * becomes 0 when a response arrives and -1 on IOException, which jsoup also raises for
		 * error HTTP statuses by default.
		 */
		protected JsoupEntity executeRequest(JsoupEntity... params){
			JsoupEntity entity = params[0];
			Connection con = Jsoup.connect(entity.mUrl);// 获取连接
			switch(entity.mReqType){
			case GET:
				con.method(Connection.Method.GET);
				break;
			case POST:
				con.method(Connection.Method.POST);
				break;
			}
			if (!TextUtils.isEmpty(entity.mUserAgent)) {// 设置 User-Agent
				con.userAgent(entity.mUserAgent);
			}
			
			// Cookies and params arrive as JSON object strings. A null map, from empty, invalid or
			// "{}" input, means nothing is set on the connection.
			Map<String, String> cookies = parseJsonToMap(entity.mCookies);
			if (cookies != null) {
				con.cookies(cookies);
			}
			
			Map<String, String> paramsMap = parseJsonToMap(entity.mParams);
			if (paramsMap != null) {
				con.data(paramsMap);
			}
			
			setHeaders(con, entity.mHeaders);
			
			try {
				Connection.Response response = con.execute();
				if (response != null) {
					entity.mCode = 0;
					entity.mStatusCode = response.statusCode();
					entity.statusMessage = response.statusMessage();
					entity.mRespBody = response.body();
					return entity;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			entity.mCode = -1;
			return entity;
		}
		
		/**
		 * Runs on the UI thread. On failure it sends one callback holding only token and code. On
		 * success it splits the body into 20000-character slices, so a 45000-character body gives
		 * count 2 plus 1 for the 5000 remainder, making 3 calls.
		 */
		protected void deliverResult(JsoupEntity result) {
			super.onPostExecute(result);
			
			try {
				JSONObject json = new JSONObject();
				json.put("token", result.mToken).put("code", result.mCode);
				if (result.mCode != 0) {
					callJavascript(result.mWebViewId, result.mCallback, json.toString());
				}else{
					json.put("statusCode", result.mStatusCode);
					json.put("statusMessage", result.statusMessage);
					int length = result.mRespBody.length();
					int count = length/20000;
					// The length == 0 case forces count 1, so an empty body still produces one
					// callback with empty data.
					if (length%20000 != 0 || length == 0) {
						count++;
					}
					json.put("count", count);
					for (int i = 0; i < count; i++) {
						// The same JSON object is reused, with index and data overwritten each
						// round. Each callback gets its own toString snapshot, taken before the
						// next overwrite.
						json.put("index", i);
						if (i < count - 1) {
							json.put("data", result.mRespBody.substring(i*20000, (i+1)*20000));
						}else{
							// The last slice runs to the end of the body, so it holds the
							// remainder, or a full 20000 characters when the length divides
							// evenly.
							json.put("data", result.mRespBody.substring(i*20000));
						}
						callJavascript(result.mWebViewId, result.mCallback, json.toString());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns null for empty text, invalid JSON or an empty object. Non-string values become
		 * their string form through optString.
		 */
		private Map<String, String> parseJsonToMap(String jsonStr){
			Map<String, String> map = null;
			if (TextUtils.isEmpty(jsonStr)) {
				return map;
			}
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				if (jsonObj.length() > 0) {
					map = new HashMap<String, String>();
					Iterator<String> it = jsonObj.keys();
					while (it.hasNext()) {
						String key = it.next();
						String value = jsonObj.optString(key);
						map.put(key, value);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return map;
		}
		
		/**
		 * Each key of the JSON object becomes a request header. Invalid JSON is logged and leaves
		 * the connection without custom headers.
		 */
		private void setHeaders(Connection con,String headersStr){
			if (con == null || TextUtils.isEmpty(headersStr)) {
				return;
			}
			try {
				JSONObject headersJson = new JSONObject(headersStr);
				if (headersJson.length() > 0) {
					Iterator<String> it = headersJson.keys();
					while (it.hasNext()) {
						String key = it.next();
						String value = headersJson.optString(key);
						con.header(key, value);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The payload is wrapped by BridgeUtil.toJsStringArgument before being placed inside the
		 * call expression. Nothing happens when the id does not match a WebView that has been set.
		 */
		private void callJavascript(int webviewId ,String function,String parmas){
			if (webviewId == 1 && mainWebView != null) {// 调用js接口
				mainWebView.loadUrl("javascript:" + function + "(" + BridgeUtil.toJsStringArgument(parmas) + ")");
			} else if (webviewId == 2 && detailWebView != null) {
				detailWebView.loadUrl("javascript:" + function + "(" + BridgeUtil.toJsStringArgument(parmas) + ")");
			}
		}
		
	}

	/**
	 * Carries the request settings into JsoupTask and carries the outcome back out (mCode,
	 * mStatusCode, statusMessage, mRespBody).
	 */
	private class JsoupEntity {
		public JsoupReqType mReqType;// 请求方式
		public String mUrl;// 请求url
		public int mCode;// 本地返回码 0---success ,-1---unknown
		public String mToken;// 用于与js的回调关联的标识token
		public int mWebViewId;// webviewid
		public String mCallback;// 回调函数
		public String mRespBody;// 响应body
		public String mCookies;// cookies
		public String mParams;// 请求参数
		public String mHeaders;// 自定义请求头 json
		public String mUserAgent;// User-Agent 设置

		public int mStatusCode; // 返回码 code
		private String statusMessage; // 返回状态消息
	}

	private enum JsoupReqType {
		GET, POST
	}

	/**
	 * The requestType must match "POST", "GET" or "HEAD" exactly, including case. An empty value
	 * gives the error string and any other value gives the no-method string.
	 */
	private String httpRequest(JSONObject dataJson) {

		String reqType = dataJson.optString("requestType");
		String result;
		if (TextUtils.isEmpty(reqType)) {
			result = BridgeUtil.getErrorReturnString();
		}else{
			switch (reqType) {
			case "POST":
				result = postRequest(dataJson);
				break;
			case "GET":
				result = getRequest(dataJson);
				break;
			case "HEAD":
				result = headRequest(dataJson);
				break;
			default:
				result = BridgeUtil.getNoMethodReturnString();
				break;
			}
		}
		return result;
	}

	/**
	 * Token, url, callback and a non-empty params string are all required, and the WebView id is
	 * read from the lowercase key "webviewid". Params that fail to parse, or parse to an empty
	 * object, leave params null, and the request is still sent.
	 */
	private String headRequest(JSONObject dataJson) {
		if (dataJson == null) {
			return BridgeUtil.getErrorReturnString();
		}

		final String token = dataJson.optString("token");// 回调用的标识token
		final String url = dataJson.optString("url");// 请求url
		String paramsStr = dataJson.optString("params");// 请求参数
		final String callback = dataJson.optString("callback");// 回调方法

		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(url) || TextUtils.isEmpty(paramsStr)
				|| TextUtils.isEmpty(callback)) {
			return BridgeUtil.getErrorReturnString();
		}

		final int webViewId = dataJson.optInt("webviewid");// webviewid
															// 1---mainwebview,2---detailwebview
		if (!(webViewId == 1 || webViewId == 2)) {
			return BridgeUtil.getErrorReturnString();
		}

		// 解析参数

		RequestParams params = null;
		try {
			JSONObject parmasJson = new JSONObject(paramsStr);
			if (parmasJson.length() > 0) {
				params = new RequestParams();
				Iterator<String> it = parmasJson.keys();
				while (it.hasNext()) {
					String key = it.next();
					// Values keep their JSON type as Object, so RequestParams receives numbers,
					// strings or nested values as parsed.
					Object value = parmasJson.get(key);
					params.put(key, value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Success passes the raw response to a SendResultTask, which builds the messages off the
		// main thread. Failure builds one error message directly and posts it to the target
		// WebView.
		httpClient.head(url, params,new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				ResultEntity entity = new ResultEntity();
				entity.mStatusCode = statusCode;
				entity.mReqType = ReqType.HEAD;
				entity.mToken = token;
				entity.mHeaders = headers;
				entity.mResponseBody = responseBody;
				entity.mWebViewId = webViewId;
				entity.mCallBack = callback;

				SendResultTask sendTask = new SendResultTask();
				sendResultTasks.add(sendTask);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					sendTask.execute(entity);
				} else {
					sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entity);
				}
			}
			
			@Override
			public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody,
					final Throwable error) {

				// The error message has code -1, statusCode and token, plus headers, the body and
				// the exception message when present. The body is decoded with the platform
				// default charset.
				if (webViewId == 1 && mainWebView != null) {
					mainWebView.post(new Runnable() {

						@Override
						public void run() {

							try {
								JSONObject errorJson = new JSONObject();
								errorJson.put("code", -1);
								errorJson.put("statusCode", statusCode);
								errorJson.put("token", token);
								if (headers != null && headers.length > 0) {
									JSONObject headerJson = new JSONObject();
									for (Header header : headers) {
										headerJson.put(header.getName(), header.getValue());
									}
									errorJson.put("headers", headerJson);
								}
								if (responseBody != null) {
									errorJson.put("responseBody", new String(responseBody));
								}
								if (error != null) {
									errorJson.put("error", error.getMessage());
								}
								mainWebView.loadUrl(
										"javascript:" + callback + "(" + BridgeUtil.toJsStringArgument(errorJson.toString()) + ")");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} else if (webViewId == 2 && detailWebView != null) {
					detailWebView.post(new Runnable() {

						@Override
						public void run() {

							try {
								JSONObject errorJson = new JSONObject();
								errorJson.put("code", -1);
								errorJson.put("statusCode", statusCode);
								errorJson.put("token", token);
								if (headers != null && headers.length > 0) {
									JSONObject headerJson = new JSONObject();
									for (Header header : headers) {
										headerJson.put(header.getName(), header.getValue());
									}
									errorJson.put("headers", headerJson);
								}
								if (responseBody != null) {
									errorJson.put("responseBody", new String(responseBody));
								}
								if (error != null) {
									errorJson.put("error", error.getMessage());
								}
								detailWebView.loadUrl(
										"javascript:" + callback + "(" + BridgeUtil.toJsStringArgument(errorJson.toString()) + ")");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}

			}
		});

		return defaultReturnString;
	}

	/**
	 * Same validation, parameter handling and callback flow as headRequest. The only differences
	 * are the GET call and ReqType.GET, which makes SendResultTask require and send a body.
	 */
	private String getRequest(JSONObject dataJson) {
		// 判空
		if (dataJson == null) {
			return BridgeUtil.getErrorReturnString();
		}

		final String token = dataJson.optString("token");// 回调用的标识token
		final String url = dataJson.optString("url");// 请求url
		String paramsStr = dataJson.optString("params");// 请求参数
		final String callback = dataJson.optString("callback");// 回调方法

		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(url) || TextUtils.isEmpty(paramsStr)
				|| TextUtils.isEmpty(callback)) {
			return BridgeUtil.getErrorReturnString();
		}

		final int webViewId = dataJson.optInt("webviewid");// webviewid
															// 1---mainwebview,2---detailwebview
		if (!(webViewId == 1 || webViewId == 2)) {
			return BridgeUtil.getErrorReturnString();
		}

		// 解析参数

		RequestParams params = null;
		try {
			JSONObject parmasJson = new JSONObject(paramsStr);
			if (parmasJson.length() > 0) {
				params = new RequestParams();
				Iterator<String> it = parmasJson.keys();
				while (it.hasNext()) {
					String key = it.next();
					Object value = parmasJson.get(key);
					params.put(key, value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		httpClient.get(url, params,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				ResultEntity entity = new ResultEntity();
				entity.mStatusCode = statusCode;
				entity.mReqType = ReqType.GET;
				entity.mToken = token;
				entity.mHeaders = headers;
				entity.mResponseBody = responseBody;
				entity.mWebViewId = webViewId;
				entity.mCallBack = callback;

				SendResultTask sendTask = new SendResultTask();
				sendResultTasks.add(sendTask);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					sendTask.execute(entity);
				} else {
					sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entity);
				}
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody,
					final Throwable error) {

				if (webViewId == 1 && mainWebView != null) {
					mainWebView.post(new Runnable() {

						@Override
						public void run() {

							try {
								JSONObject errorJson = new JSONObject();
								errorJson.put("code", -1);
								errorJson.put("statusCode", statusCode);
								errorJson.put("token", token);
								if (headers != null && headers.length > 0) {
									JSONObject headerJson = new JSONObject();
									for (Header header : headers) {
										headerJson.put(header.getName(), header.getValue());
									}
									errorJson.put("headers", headerJson);
								}
								if (responseBody != null) {
									errorJson.put("responseBody", new String(responseBody));
								}
								if (error != null) {
									errorJson.put("error", error.getMessage());
								}
								mainWebView.loadUrl(
										"javascript:" + callback + "(" + BridgeUtil.toJsStringArgument(errorJson.toString()) + ")");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} else if (webViewId == 2 && detailWebView != null) {
					detailWebView.post(new Runnable() {

						@Override
						public void run() {

							try {
								JSONObject errorJson = new JSONObject();
								errorJson.put("code", -1);
								errorJson.put("statusCode", statusCode);
								errorJson.put("token", token);
								if (headers != null && headers.length > 0) {
									JSONObject headerJson = new JSONObject();
									for (Header header : headers) {
										headerJson.put(header.getName(), header.getValue());
									}
									errorJson.put("headers", headerJson);
								}
								if (responseBody != null) {
									errorJson.put("responseBody", new String(responseBody));
								}
								if (error != null) {
									errorJson.put("error", error.getMessage());
								}
								detailWebView.loadUrl(
										"javascript:" + callback + "(" + BridgeUtil.toJsStringArgument(errorJson.toString()) + ")");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}

			}
		});

		return defaultReturnString;
	}

	/**
	 * Same validation, parameter handling and callback flow as headRequest, but it sends a POST
	 * and tags the result ReqType.POST, so a body is required and sent.
	 */
	private String postRequest(JSONObject dataJson) {
		// 判空
		if (dataJson == null) {
			return BridgeUtil.getErrorReturnString();
		}

		final String token = dataJson.optString("token");// 回调用的标识token
		final String url = dataJson.optString("url");// 请求url
		String paramsStr = dataJson.optString("params");// 请求参数
		final String callback = dataJson.optString("callback");// 回调方法

		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(url) || TextUtils.isEmpty(paramsStr)
				|| TextUtils.isEmpty(callback)) {
			return BridgeUtil.getErrorReturnString();
		}

		final int webViewId = dataJson.optInt("webviewid");// webviewid
															// 1---mainwebview,2---detailwebview
		if (!(webViewId == 1 || webViewId == 2)) {
			return BridgeUtil.getErrorReturnString();
		}

		// 解析参数

		RequestParams params = null;
		try {
			JSONObject parmasJson = new JSONObject(paramsStr);
			if (parmasJson.length() > 0) {
				params = new RequestParams();
				Iterator<String> it = parmasJson.keys();
				while (it.hasNext()) {
					String key = it.next();
					Object value = parmasJson.get(key);
					params.put(key, value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		httpClient.post(url, params,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				ResultEntity entity = new ResultEntity();
				entity.mStatusCode = statusCode;
				entity.mReqType = ReqType.POST;
				entity.mToken = token;
				entity.mHeaders = headers;
				entity.mResponseBody = responseBody;
				entity.mWebViewId = webViewId;
				entity.mCallBack = callback;

				SendResultTask sendTask = new SendResultTask();
				sendResultTasks.add(sendTask);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					sendTask.execute(entity);
				} else {
					sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entity);
				}
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody,
					final Throwable error) {

				if (webViewId == 1 && mainWebView != null) {
					mainWebView.post(new Runnable() {

						@Override
						public void run() {

							try {
								JSONObject errorJson = new JSONObject();
								errorJson.put("code", -1);
								errorJson.put("statusCode", statusCode);
								errorJson.put("token", token);
								if (headers != null && headers.length > 0) {
									JSONObject headerJson = new JSONObject();
									for (Header header : headers) {
										headerJson.put(header.getName(), header.getValue());
									}
									errorJson.put("headers", headerJson);
								}
								if (responseBody != null) {
									errorJson.put("responseBody", new String(responseBody));
								}
								if (error != null) {
									errorJson.put("error", error.getMessage());
								}
								mainWebView.loadUrl(
										"javascript:" + callback + "(" + BridgeUtil.toJsStringArgument(errorJson.toString()) + ")");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} else if (webViewId == 2 && detailWebView != null) {
					detailWebView.post(new Runnable() {

						@Override
						public void run() {

							try {
								JSONObject errorJson = new JSONObject();
								errorJson.put("code", -1);
								errorJson.put("statusCode", statusCode);
								errorJson.put("token", token);
								if (headers != null && headers.length > 0) {
									JSONObject headerJson = new JSONObject();
									for (Header header : headers) {
										headerJson.put(header.getName(), header.getValue());
									}
									errorJson.put("headers", headerJson);
								}
								if (responseBody != null) {
									errorJson.put("responseBody", new String(responseBody));
								}
								if (error != null) {
									errorJson.put("error", error.getMessage());
								}
								detailWebView.loadUrl(
										"javascript:" + callback + "(" + BridgeUtil.toJsStringArgument(errorJson.toString()) + ")");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}

			}
		});

		return defaultReturnString;
	}

	/**
	 * webView and callBack are chosen in doInBackground and read in onPostExecute. AsyncTask makes
	 * fields set in the background visible on the UI thread afterwards.
	 */
	private class SendResultTask extends AsyncTask<ResultEntity, Void, String[]> {

		private WebView webView;
		private String[] results;
		private String callBack;

		@Override
		protected String[] doInBackground(ResultEntity... params) {
			return buildResponseChunks(params);
		}

		@Override
		protected void onPostExecute(String[] res) {

			sendResults(res);
		}

		/**
		 * Returns null without choosing a WebView when token, headers or callback are missing or
		 * no matching WebView is set, so nothing is delivered. If a WebView was chosen but a GET
		 * or POST body is null, the null result leads to a code -1 message.
		 */
		protected String[] buildResponseChunks(ResultEntity... data) {
			String[] result = null;
			ResultEntity entity = data[0];

			if (entity == null || TextUtils.isEmpty(entity.mToken) || entity.mHeaders == null
					|| TextUtils.isEmpty(entity.mCallBack)) {
				return null;
			}

			if (entity.mWebViewId == 1 && mainWebView != null) {
				webView = mainWebView;
			} else if (entity.mWebViewId == 2 && detailWebView != null) {
				webView = detailWebView;
			} else {
				return null;
			}

			callBack = entity.mCallBack;

			if ((entity.mReqType == ReqType.GET || entity.mReqType == ReqType.POST) && entity.mResponseBody == null) {
				return null;
			}

			try {
				JSONObject dataJson = new JSONObject();
				String declaredCharset = null;// 响应声明的非utf-8字符编码
				// Every response header is copied into the index-0 payload. Content-Type is also
				// checked for a charset other than UTF-8.
				for (Header header : entity.mHeaders) {
					dataJson.put(header.getName(), header.getValue());
					if ("Content-Type".equalsIgnoreCase(header.getName())) {
						String charset = header.getValue();
						if (charset.toLowerCase().contains("charset")) {
							// Takes the text after the last '=' and removes quotes, so `text/html;
							// charset="GBK"` yields GBK. A header with no charset keeps the UTF-8
							// default.
							charset = charset.substring(charset.lastIndexOf("=") + 1).replace("\"", "").trim();
							if (!"utf-8".equalsIgnoreCase(charset)) {
								declaredCharset = charset;
							}
						}
					}
				}
				// 先整体解码再按20000个字符分块，避免多字节字符被切断
				List<String> chunks = new ArrayList<String>();
				if (entity.mReqType != ReqType.HEAD) {
					// An unknown charset name throws UnsupportedEncodingException, which is caught
					// below and leaves result null.
					String body = new String(entity.mResponseBody, declaredCharset == null ? "utf-8" : declaredCharset);
					// A 45000-character body gives the ranges [0,20000), [20000,40000) and
					// [40000,45000). An empty body adds no chunk.
					for (int start = 0, end; start < body.length(); start = end) {
						end = Math.min(start + 20000, body.length());
						// Stepping back one character keeps a surrogate pair in the same chunk.
						// That chunk becomes 19999 characters and the next one starts with the
						// high surrogate.
						if (end < body.length() && Character.isHighSurrogate(body.charAt(end - 1))) {
							end--;
						}
						chunks.add(body.substring(start, end));
					}
				}
				int resCount = chunks.size() + 1;// 返回的数据条数，+1是返回的Headers信息
				// HEAD has no chunks, so resCount is 1 and only the header message is sent. The
				// 45000-character example gives 4 messages.
				result = new String[resCount];
				JSONObject res = new JSONObject();
				res.put("code", 0);
				res.put("statusCode", entity.mStatusCode);
				res.put("token", entity.mToken);
				res.put("count", resCount);
				res.put("index", 0);
				// Message 0 always carries the headers object as data. Body chunks follow at
				// indexes 1 through count-1, each with the same token, statusCode and count.
				res.put("data", dataJson);
				result[0] = res.toString();

				if (entity.mReqType != ReqType.HEAD) {
					for (int i = 1; i < resCount; i++) {
						JSONObject chunkJson = new JSONObject();
						chunkJson.put("code", 0);
						chunkJson.put("statusCode", entity.mStatusCode);
						chunkJson.put("token", entity.mToken);
						chunkJson.put("count", resCount);
						chunkJson.put("index", i);
						String chunk = chunks.get(i - 1);
						Logger.log("HttpBridge", chunk);
						// Chunks are percent-encoded with Uri.encode, so the data the page
						// receives must be decoded before use.
						chunk = Uri.encode(chunk);
						chunkJson.put("data", chunk);
						result[i] = chunkJson.toString();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return result;

		}

		/**
		 * Drops this task from the pending list first. With no WebView chosen nothing is sent. A
		 * null or empty result sends a single code -1 message, and otherwise all messages go out
		 * in array order.
		 */
		protected void sendResults(String[] res) {
			super.onPostExecute(res);
			sendResultTasks.remove(this);
			if (webView != null) {
				results = res;
				if (results == null || results.length <= 0) {
					try {
						final JSONObject error = new JSONObject();
						error.put("code", -1);
						webView.post(new Runnable() {

							@Override
							public void run() {
								webView.loadUrl("javascript:" + callBack + "(" + JSONObject.quote(error.toString()) + ")");
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// One posted Runnable sends every message in sequence, so index order reaches
					// the callback intact.
					webView.post(new Runnable() {

						@Override
						public void run() {
							for (int i = 0; i < results.length; i++) {
								webView.loadUrl(
										"javascript:" + callBack + "(" + BridgeUtil.toJsStringArgument(results[i]) + ")");
								Logger.log("HttpBridge", results[i]);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Manual locking is needed because iterating a Collections.synchronizedList is not atomic.
	 * Cancelled tasks get onCancelled instead of onPostExecute, so they deliver nothing and never
	 * remove themselves, which is why they are removed here.
	 */
	public void clearSendResultTask() {
		synchronized (sendResultTasks) {
			Iterator<SendResultTask> it = sendResultTasks.iterator();
			while (it.hasNext()) {
				it.next().cancel(true);
				it.remove();
			}
		}

	}

	private enum ReqType {
		HEAD, GET, POST
	}

	/**
	 * Data a success callback hands to SendResultTask. mHeaders must be non-null, and
	 * mResponseBody must be non-null for GET and POST, or no result messages are built.
	 */
	private class ResultEntity {
		public String mToken;// 用于与api接口关联的标识token
		public int mWebViewId;// webviewid
		public String mCallBack; // javascript 回调方法
		public ReqType mReqType;// 请求类型 HEAD,GET,POST
		public int mStatusCode; // 返回码 code
		public Header[] mHeaders; // 返回请求头
		public byte[] mResponseBody; // 返回body
	}

	/**
	 * Requires a non-empty "headers" JSON object. Each entry is passed to
	 * VisibilityListener.addHeader with its value converted to a string, and entries added before
	 * a later one are kept.
	 */
	private String addHeaders(JSONObject dataJson) {
		// 判空
		if (dataJson == null) {
			return BridgeUtil.getErrorReturnString();
		}

		JSONObject headers = dataJson.optJSONObject("headers");// 自定义头
		if (headers != null && headers.length() > 0) {
			Iterator<String> it = headers.keys();
			while (it.hasNext()) {
				String key = it.next();
				String value = headers.optString(key);
				VisibilityListener.getInstance().addHeader(key, value);
			}
		} else {
			return BridgeUtil.getErrorReturnString();
		}

		return defaultReturnString;
	}

	/**
	 * An array of header names removes only those headers, while a missing or empty array removes
	 * every header. If getString throws partway through, names already handled stay removed and
	 * CallAndroid returns the error string.
	 */
	private String removeHeaders(JSONObject json) throws JSONException {
		// 判空
		if (json == null) {
			return BridgeUtil.getErrorReturnString();
		}
		JSONArray headersArray = json.optJSONArray("headers");
		if (headersArray != null && headersArray.length() > 0) {

			for (int i = 0; i < headersArray.length(); i++) {
				String key = headersArray.getString(i);
				VisibilityListener.getInstance().removeHeader(key);
			}

		} else {
			VisibilityListener.getInstance().removeAllHeaders();
		}

		return defaultReturnString;
	}

	/**
	 * A null cookie list gives the error string. Otherwise the result is {"code":0,"data":[...]}
	 * with one object per cookie, where ports are rendered with Arrays.toString.
	 */
	private String getCookies() {

		String result = null;
		List<Cookie> cookies = VisibilityListener.getInstance().getCookies();

		if (cookies == null) {
			return BridgeUtil.getErrorReturnString();
		}

		try {
			JSONArray list = new JSONArray();
			for (Cookie c : cookies) {
				JSONObject cookiesJson = new JSONObject();
				cookiesJson.put("comment", c.getComment()).put("commentURL", c.getCommentURL()).put("domain", c.getDomain()).put("path", c.getPath())
						.put("ports", Arrays.toString(c.getPorts())).put("expiryDate", c.getExpiryDate()).put("name", c.getName())
						.put("value", c.getValue()).put("version", c.getVersion());
				list.put(cookiesJson);
			}
			JSONObject rsp = new JSONObject();
			rsp.put("code", 0).put("data", list);
			result = rsp.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			result = BridgeUtil.getErrorReturnString();
		}

		return result;
	}

	/**
	 * Always returns the default string and does not report whether clearing succeeded.
	 */
	private String clearAllCookies() {
		VisibilityListener.getInstance().clearCookies();
		return defaultReturnString;
	}

}
