/*
 * Holds shared references to the main activity, the player fragment, the main, detail and function
 * web views, and the back bar, so other code can reach them through one instance. Each setter
 * stores its value and returns the same instance so calls can be chained, e.g.
 * ViewBridge.instance().setMainActivity(a).setMainWebView(w). Getters return whatever was last
 * set, or null before that.
 */
package com.alnolia.phone.jsinterface;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.cyvolio.kankan.yiplayer.YiPlayerFragment;

public class ViewBridge {
	
	private static ViewBridge instance;
	private Activity mainActivity;
	private LinearLayout backBar;
	private WebView mainWebView;
	private WebView detailWebView;
	private WebView functionWebView;
	private YiPlayerFragment playerFragment;
	
	private ViewBridge(){};
	
	/**
	 * Created on the first call and then returned each time, so views set in one place are visible
	 * to every caller.
	 */
	public static ViewBridge instance(){
		if(instance == null){
			instance= new ViewBridge();
		}
		return instance;
	}
	
	public ViewBridge setMainActivity(Activity mainActivity){
		this.mainActivity = mainActivity;
		return this;
	}
	public ViewBridge setPlayerFragment(YiPlayerFragment playerFragment){
		this.playerFragment = playerFragment;
		return this;
	}
	public ViewBridge setMainWebView(WebView mainWebView){
		this.mainWebView = mainWebView;
		return this;
	}
	public ViewBridge setDetailWebView(WebView detailWebView){
		this.detailWebView = detailWebView;
		return this;
	}
	public ViewBridge setFunctionWebView(WebView functionWebView){
		this.functionWebView = functionWebView;
		return this;
	}
	public ViewBridge setBackBar(LinearLayout backBar){
		this.backBar = backBar;
		return this;
	}
	
	public Activity getMainActivity(){
		return mainActivity;
	}
	public YiPlayerFragment getPlayerFragment(){
		return playerFragment;
	}
	public WebView getMainWebView(){
		return mainWebView;
	}
	public WebView getDetailWebView(){
		return detailWebView;
	}
	public WebView getFunctionWebView(){
		return functionWebView;
	}
	public LinearLayout getBackBar(){
		return backBar;
	}
}
