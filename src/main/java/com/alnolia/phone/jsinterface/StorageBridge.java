/*
 * Lets pages in two WebViews read, save and delete string key-value pairs kept in named tables
 * through a JavaScript interface. CallAndroid checks its arguments, starts a StorageAsyncTask on a
 * thread pool and returns a default string at once. The task parses the JSON request and
 * dispatches on the method name to the synchronized load, save and delete methods. It then posts
 * the JSON result to the WebView chosen by webviewid as a javascript: URL that calls the named
 * callback. DAOs are created per table on first use and cached in a shared list that only the
 * synchronized methods touch, directly or through findDaoByTableName.
 */
package com.alnolia.phone.jsinterface;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alnolia.phone.data.local.KeyValueDao;
import com.alnolia.phone.data.local.KeyValueInfo;
import com.alnolia.phone.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageBridge
{
    public static final String JSON_KEY_CODE         = "code";
    public static final String JSON_KEY_DATA         = "data";
    public static final String JSON_KEY_REQUEST_CODE = "requestcode";
    public static final String JSON_KEY_CALLBACK     = "callback";
    public static final String JSON_KEY_FILE_NAME    = "filename";
    
    public static final String JS_INTERFACE_ALIAS    = "AppStorage";
    
    /**
     * Single shared instance, created lazily by getInstance on its first call.
     */
    private static StorageBridge instance;
    
    private WebView             mainWebView   = null;
    private WebView             detailWebView = null;
    
    /**
     * Cache of DAOs keyed by table name; stays null until the first table is used.
     */
    private List<KeyValueDao>   daoList;
    
    /**
     * Returned immediately by CallAndroid; loadDataByKey also returns it when its arguments are
     * empty.
     */
    private String              defaultResult;
    
    private StorageBridge()
    {
        defaultResult = BridgeUtil.getDefaultReturnString();
    }
    
    public static StorageBridge getInstance()
    {
        if (instance == null)
        {
            instance = new StorageBridge();
        }
        return instance;
    }
    
    /**
     * Returns this so the two setters can be chained after getInstance().
     */
    public StorageBridge setMainWebView(WebView mainWebView)
    {
        this.mainWebView = mainWebView;
        return this;
    }
    
    public StorageBridge setDetailWebView(WebView detailWebView)
    {
        this.detailWebView = detailWebView;
        return this;
    }
    
    /**
     * Called from page JavaScript off the UI thread; the real answer arrives later through the
     * callback, so the return value only reports that the request was accepted, or an error string
     * when either argument is empty.
     */
    @JavascriptInterface
    public String CallAndroid(String methodName, String jsonParams)
    {
        if (TextUtils.isEmpty(methodName) || TextUtils.isEmpty(jsonParams)) return BridgeUtil.getErrorReturnString();
        StorageAsyncTask task = new StorageAsyncTask();
        // From Honeycomb on, plain execute runs tasks one at a time, so executeOnExecutor is used
        // to let requests run in parallel on the shared pool.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            task.execute(methodName, jsonParams);
        }
        else
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, methodName, jsonParams);
        }
        return defaultResult;
    }
    
    /**
     * doInBackground does the parsing and storage work on a worker thread; onPostExecute then
     * delivers the result on the UI thread.
     */
    private class StorageAsyncTask extends AsyncTask<String, Void, Entity>
    {
        /** 回调js代码中设置的回调函数名 */
        String callbackName;
        
        @Override
        protected Entity doInBackground(String... params)
        {
            return processRequest(params);
        }
        
        @Override
        protected void onPostExecute(Entity result)
        {
            deliverResult(result);
        }
        
        /**
         * Returns null when the JSON cannot be parsed or a required field is missing or invalid,
         * and a null entity means no callback is made; e.g.
         * {"filename":"t","callback":"app.cb","requestcode":"7","webviewid":1,"key":"a"} with
         * GetData goes to loadDataByKey("t","a","7").
         */
        protected Entity processRequest(String... params)
        {
            Entity entity = null;
            String methodName = params[0];
            String rawData = params[1];
            try
            {
                JSONObject rawDataObj = new JSONObject(rawData);
                // 读数据和存数据方法json中都有相同的属性
                String tableName = rawDataObj.optString(JSON_KEY_FILE_NAME);
                callbackName = rawDataObj.optString(JSON_KEY_CALLBACK);
                String requestcode = rawDataObj.optString(JSON_KEY_REQUEST_CODE);
                // optInt yields 0 when webviewid is absent or not numeric, which fails the 1-or-2
                // check below.
                int webViewId = rawDataObj.optInt("webviewid");
                if (!TextUtils.isEmpty(tableName)
                        && !TextUtils.isEmpty(callbackName)
                        && isCallbackName(callbackName)
                        && !TextUtils.isEmpty(requestcode)
                    && (webViewId == 1 || webViewId == 2))
                {
                    entity = new Entity();
                    entity.mRequestCode = requestcode;
                    entity.mWebViewId = webViewId;
                    if ("GetData".equals(methodName))
                    {
                        String key = rawDataObj.optString("key");
                        if (TextUtils.isEmpty(key))
                        {//加载该表中全部数据
                            entity.mResult = loadData(tableName, requestcode);
                        }
                        else
                        {//加载该表中某个key对应的数据
                            entity.mResult = loadDataByKey(tableName, key, requestcode);
                        }
                    }
                    else if ("SaveData".equals(methodName))
                    {//保存config中的键值对到该表
                        JSONObject configObj = rawDataObj.optJSONObject("config");
                        // The config object is turned back into text and parsed again by
                        // parseKeyValues; a missing config gives null and so an undefined result.
                        String config = configObj == null ? null : configObj.toString();
                        entity.mResult = saveData(tableName, config, requestcode);
                    }
                    else if ("DeleteData".equals(methodName))
                    {//删除该表中所有匹配key的数据
                        JSONArray keyArray = rawDataObj.optJSONArray("keys");
                        // A missing keys array gives null and an undefined result, while an empty
                        // array makes deleteData drop the whole table.
                        List<String> keys = toStringList(keyArray);
                        entity.mResult = deleteData(tableName, keys, requestcode);
                    }
                    else
                    {
                        // Any other method name still gets a callback, with data set to the string
                        // "null".
                        entity.mResult = createNullResult(requestcode);
                    }
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            return entity;
        }
        
        protected void deliverResult(Entity result)
        {
            super.onPostExecute(result);
            if (result == null) return;
            WebView webView = null;
            // Id 1 selects the main WebView and 2 the detail one; if the chosen WebView was never
            // set, the result is silently dropped.
            if (result.mWebViewId == 1)
            {
                webView = mainWebView;
            }
            else if (result.mWebViewId == 2)
            {
                webView = detailWebView;
            }
            if (webView != null)
            {
                final WebView target = webView;
                // Posting queues the script on the WebView's own thread instead of running it
                // inside this callback.
                webView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // 结果作为转义后的js字符串传给回调函数
                        target.loadUrl("javascript:" + callbackName + "(" + BridgeUtil.toJsStringArgument(result.mResult)
                                + ")");
                    }
                });
            }
        }
    }
    
    /** 回调函数名只能是以点分隔的js标识符 */
    private static boolean isCallbackName(String name)
    {
        // Limit -1 keeps trailing empty pieces, so "a." or "a..b" produce an empty part and are
        // rejected; "app.cb_1" passes, while "1x" and "a-b" fail.
        String[] parts = name.split("\\.", -1);
        for (String part : parts)
        {
            if (part.length() == 0 || Character.isDigit(part.charAt(0))) return false;
            for (int i = 0; i < part.length(); i++)
            {
                char c = part.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') return false;
            }
        }
        return true;
    }
    
    /**
     * Carries one request's reply to the UI thread; the callback receives only mResult, which
     * already embeds the request code.
     */
    private class Entity
    {
        public String mResult;
        public String mRequestCode;
        public int    mWebViewId;
    }
    
    /**
     * The data field holds the string "undefined", not a JS undefined; if building the JSON fails,
     * the bare text "undefined" is returned instead.
     */
    private String createUndefinedResult(String requestCode)
    {
        String result = "undefined";
        try
        {
            JSONObject resultObj = new JSONObject();
            resultObj.put(JSON_KEY_REQUEST_CODE, requestCode);
            resultObj.put(JSON_KEY_DATA, "undefined");
            result = resultObj.toString();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Same shape as createUndefinedResult but with data "null"; its fallback on a JSON error is
     * still "undefined".
     */
    private String createNullResult(String requestCode)
    {
        String result = "undefined";
        try
        {
            JSONObject resultObj = new JSONObject();
            resultObj.put(JSON_KEY_REQUEST_CODE, requestCode);
            resultObj.put(JSON_KEY_DATA, "null");
            result = resultObj.toString();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Keeps the array order; non-string elements such as numbers are converted to their text form
     * by optString.
     */
    private List<String> toStringList(JSONArray jsonArray)
    {
        if (jsonArray == null) return null;
        List<String> strList = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            strList.add(jsonArray.optString(i));
        }
        return strList;
    }
    
    /**
     * On success the reply looks like {"requestcode":"7","data":{"code":0,"data":""}}; an
     * unparseable or empty config, or a failed save, gives the undefined result.
     */
    private synchronized String saveData(String tableName, String configStr, String requestCode)
    {
        // Looks up the cached DAO for this table or creates and caches one, the same get-or-create
        // step the load and delete methods repeat.
        KeyValueDao dao = findDaoByTableName(tableName);
        if (dao == null)
        {
            dao = new KeyValueDao(KeyValueInfo.class, tableName);
            if (daoList == null)
            {
                daoList = new ArrayList<KeyValueDao>();
            }
            daoList.add(dao);
        }
        Logger.debug("StorageBridge", "saveData01");
        List<KeyValueInfo> keyValueInfoList = parseKeyValues(configStr);
        Logger.debug("StorageBridge", "saveData02");
        // Short-circuit means the DAO is never called when parsing produced no pairs, e.g. for
        // "{}", an absent config or invalid JSON.
        if (keyValueInfoList != null && dao.savaKeyValueInfoList(keyValueInfoList))
        {
            Logger.debug("StorageBridge", "saveData03");
            try
            {
                Logger.debug("StorageBridge", "saveData04");
                JSONObject dataObj = new JSONObject();
                dataObj.put(JSON_KEY_CODE, 0);
                dataObj.put(JSON_KEY_DATA, "");
                JSONObject resultObj = new JSONObject();
                resultObj.put(JSON_KEY_REQUEST_CODE, requestCode);
                resultObj.put(JSON_KEY_DATA, dataObj);
                return resultObj.toString();
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return createUndefinedResult(requestCode);
    }
    
    /**
     * Gathers every stored pair of the table into one data object; an empty or missing table
     * yields the undefined result rather than an empty object.
     */
    private synchronized String loadData(String tableName, String requestCode)
    {
        String result = null;
        
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(requestCode))
        {
            return BridgeUtil.getErrorReturnString();
        }
        
        KeyValueDao dao = findDaoByTableName(tableName);
        if (dao == null)
        {
            dao = new KeyValueDao(KeyValueInfo.class, tableName);
            if (daoList == null)
            {
                daoList = new ArrayList<KeyValueDao>();
            }
            daoList.add(dao);
        }
        List<KeyValueInfo> keyValueList = dao.findAllKeyValue();
        
        if (keyValueList != null && keyValueList.size() > 0)
        {
            try
            {
                JSONObject dataObj = new JSONObject();
                for (KeyValueInfo info : keyValueList)
                {
                    // Entries that are null or have an empty key are skipped; if two entries share
                    // a key, put keeps the later value.
                    if (info == null || TextUtils.isEmpty(info.key)) continue;
                    dataObj.put(info.key, info.value);
                }
                JSONObject resultObj = new JSONObject();
                resultObj.put(JSON_KEY_REQUEST_CODE, requestCode);
                resultObj.put(JSON_KEY_DATA, dataObj);
                result = resultObj.toString();
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        
        return result == null ? createUndefinedResult(requestCode) : result;
    }
    
    /**
     * A hit returns data holding just that one pair, e.g. {"requestcode":"7","data":{"a":"1"}}; a
     * miss gives the undefined result.
     */
    private synchronized String loadDataByKey(String tableName, String key, String requestCode)
    {
        String result = null;
        
        // Unlike the other loaders this returns defaultResult, not an error or undefined result,
        // for empty arguments.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(tableName) || TextUtils.isEmpty(requestCode))
        {
            return defaultResult;
        }
        
        KeyValueDao dao = findDaoByTableName(tableName);
        if (dao == null)
        {
            dao = new KeyValueDao(KeyValueInfo.class, tableName);
            if (daoList == null)
            {
                daoList = new ArrayList<KeyValueDao>();
            }
            daoList.add(dao);
        }
        
        KeyValueInfo keyValueInfo = dao.findByKey(key);
        if (keyValueInfo != null)
        {
            try
            {
                JSONObject dataObj = new JSONObject();
                dataObj.put(keyValueInfo.key, keyValueInfo.value);
                JSONObject resultObj = new JSONObject();
                resultObj.put(JSON_KEY_REQUEST_CODE, requestCode);
                resultObj.put(JSON_KEY_DATA, dataObj);
                result = resultObj.toString();
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return result == null ? createUndefinedResult(requestCode) : result;
    }
    
    private synchronized String deleteData(String tableName, List<String> keys, String requestCode)
    {
        String result = null;
        if (TextUtils.isEmpty(tableName) || keys == null || TextUtils.isEmpty(requestCode))
        {
            return createUndefinedResult(requestCode);
        }
        
        KeyValueDao dao = findDaoByTableName(tableName);
        if (dao == null)
        {
            dao = new KeyValueDao(KeyValueInfo.class, tableName);
            if (daoList == null)
            {
                daoList = new ArrayList<KeyValueDao>();
            }
            daoList.add(dao);
        }
        
        // The DAO is removed from the cache before the table is dropped, so the next request for
        // this table name builds a fresh DAO.
        if (keys.size() == 0)
        {
            // 若key为空，则删除整个表
            daoList.remove(dao);
            dao.dropTable();
        }
        else
        {
            // 若key不空，则删除表中该key对应的数据
            dao.deleteAllByKeys(keys);
        }
        
        // The reply carries an empty data object and does not depend on what dropTable or
        // deleteAllByKeys return.
        try
        {
            JSONObject dataObj = new JSONObject();
            JSONObject resultObj = new JSONObject();
            resultObj.put(JSON_KEY_REQUEST_CODE, requestCode);
            resultObj.put(JSON_KEY_DATA, dataObj);
            result = resultObj.toString();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result == null ? createUndefinedResult(requestCode) : result;
    }
    
    /**
     * Linear scan of the cache by exact table name; returns null for an empty name or an empty
     * cache so callers create a new DAO.
     */
    private KeyValueDao findDaoByTableName(String tableName)
    {
        if (TextUtils.isEmpty(tableName) || daoList == null || daoList.size() <= 0) return null;
        for (KeyValueDao dao : daoList)
        {
            if (tableName.equals(dao.getTableName()))
            {
                return dao;
            }
        }
        return null;
    }
    
    /**
     * Each top-level key becomes one pair whose value is optString's text, so {"a":1,"b":{"c":2}}
     * gives ("a","1") and ("b","{\"c\":2}"); an empty object or invalid JSON returns null.
     */
    private List<KeyValueInfo> parseKeyValues(String configStr)
    {
        if (TextUtils.isEmpty(configStr)) return null;
        
        List<KeyValueInfo> keyValueInfoList = null;
        try
        {
            JSONObject configJson = new JSONObject(configStr);
            if (configJson.length() > 0)
            {
                keyValueInfoList = new ArrayList<KeyValueInfo>();
                Iterator<String> it = configJson.keys();
                while (it.hasNext())
                {
                    String key = it.next();
                    KeyValueInfo info = new KeyValueInfo(key, configJson.optString(key));
                    keyValueInfoList.add(info);
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return keyValueInfoList;
    }
}
