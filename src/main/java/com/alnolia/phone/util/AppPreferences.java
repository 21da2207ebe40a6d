/*
 * Wraps one private SharedPreferences file behind a lazily created singleton, with typed getters
 * and setters for playback, download, network, launch and wake-time settings. Every setter goes
 * through a put helper that opens an editor and commits at once. Every getter supplies its own
 * default when a key is absent. The preferences handle is fetched once in the constructor from
 * AppHolder's context, so getInstance must first be called after that context is set; otherwise
 * the handle stays null for the life of the instance.
 */
package com.alnolia.phone.util;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.alnolia.phone.app.AppHolder;
import com.cyvolio.kankan.yiplayer.DecoderUtil;

public class AppPreferences {
    private static boolean initialized = false;
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AppPreferences instance;
    private SharedPreferences preferences;

    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }

        return instance;
    }

    private AppPreferences() {
        if (AppHolder.getInstance().getContext() != null)
            preferences = AppHolder.getInstance().getContext()
                    .getSharedPreferences("Kankanplayer_preferences", 0);
    }

    public void putInt(String key, int value) {
        // commit writes to disk synchronously and blocks the caller until the write finishes,
        // unlike apply.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private void putLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public int getInt(String key) {
        // An absent key reads as 0, which getDownloadPath treats as "never set".
        return preferences.getInt(key, 0);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void setPlayProfile(int level) {
        putInt("play_profile", level);
    }

    public int getPlayProfile() {
        return getInt("play_profile");
    }

    public void setDownloadPath(int path) {
        putInt("download_path", path);
    }

    public int getDownloadPath() {
        int path = getInt("download_path");
        // A stored 0 means no choice was saved, so the default depends on the OS level: 77 below
        // Honeycomb, 47 on Honeycomb or later. Any nonzero stored value is returned as is; for
        // example, a fresh install on API 21 returns 47.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (path == 0)
                return 77;
        } else {
            if (path == 0)
                return 47;
        }
        
        return path;
    }

    private void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean isMobilePlay() {
        return preferences.getBoolean("mobile_play",
                false);
    }

    public boolean isMobileDownload() {
        return preferences.getBoolean("mobile_download",
                false);
    }

    public void setLastNetworkTipTime(long value) {
        putLong("last_network_tip_time", value);
    }

    public boolean isHardwareDecoder() {
        // When the user never chose, the default follows whether DecoderUtil reports hardware
        // decoding as supported, so the answer can differ by device.
        return preferences.getBoolean("used_video_hardware_decorder",
                DecoderUtil.isHardwareDecoderSupported());
    }
    
    public boolean isAppFirstLaunch(){
    	// Defaults to true until markAppLaunched stores false, so the first read on a fresh
    	// install is true.
    	return preferences.getBoolean("app_first_launch",
                true);
    }
    
    public void markAppLaunched(){
    	putBoolean("app_first_launch", false);
    }
    
    /**
     * 获得首次打开时间
     */
    public long getAppFirstLaunchTime(){
    	// -1 marks "never recorded". The setter refuses non-positive times, so 0 or a negative
    	// value can never overwrite this sentinel.
    	return preferences.getLong("app_first_launch_time", -1);
    }
    /**
     * 设置首次打开时间
     */
    public void setAppFirstLaunchTime(long time){
    	if(time>0){ 
    		putLong("app_first_launch_time", time);
    	}
    }
    
    /**
     * 获取google分析tid
     */
    public String getGoogleAnalyticsTid(){
        // Falls back to a fixed default string until the matching setter stores one; putString
        // here has no empty check, unlike setWelcomePageMd5.
        return preferences.getString("google_analytics_tid", "UA-00000000-0");
    }
    
    public void setGoogleAnalyticsTid(String tid) {
        putString("google_analytics_tid", tid);
    }
    
    public String getH5Version() {
        return preferences.getString("app_h5_version", "1.0.0.0");
    }

    public void saveBoolean(String key, boolean flag) {
        // A null or empty key is ignored and nothing is written.
        if (!TextUtils.isEmpty(key)) {
            putBoolean(key, flag);
        }
    }

    public boolean getBoolean(String key) {
        // Unlike the specific boolean getters, this generic one defaults to true for any missing
        // key.
        return preferences.getBoolean(key, true);
    }

    public void setWelcomePageMd5(String md5) {
        // An empty digest is not stored, so a previous value survives; the getter returns "" when
        // nothing was ever stored.
        if (!TextUtils.isEmpty(md5)) {
            putString("welcome_page_md5", md5);
        }
    }
    public String getWelcomePageMd5(){
        return preferences.getString("welcome_page_md5", "");
    }

    /**
     * There are three wake-time slots, 0 to 2, each holding a positive timestamp under its own key
     * and reading back -1 when unset. A value of 0 or less is ignored and leaves the slot
     * unchanged.
     */
    public void setAppLastWakeTime0(long l){
    	if(l>0){
    		putLong("app_last_wake_time_0", l);
    	}
    }
    public long getAppLastWakeTime0(){
    	return  preferences.getLong("app_last_wake_time_0", -1);
    }
    public void setAppLastWakeTime1(long l){
    	if(l>0){
    		putLong("app_last_wake_time_1", l);
    	}
    }
    public long getAppLastWakeTime1(){
    	return  preferences.getLong("app_last_wake_time_1", -1);
    }
    
    public void setAppLastWakeTime2(long l){
    	if(l>0){
    		putLong("app_last_wake_time_2", l);
    	}
    }
    public long getAppLastWakeTime2(){
    	return  preferences.getLong("app_last_wake_time_2", -1);
    }
    
}
