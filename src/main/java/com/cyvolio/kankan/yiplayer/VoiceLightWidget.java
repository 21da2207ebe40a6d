/*
 * A LinearLayout overlay turns pixel drag distances into changes of the music stream volume and of
 * the window brightness, then briefly shows an icon and a percentage for the new level.
 * adjustVolume and adjustBrightness add each distance to a pending total and apply a change only
 * once that total reaches a step size. Both then go through showStatus, which posts SHOW and
 * restarts a 500 ms HIDE. HIDE runs a fade whose listener sets the widget GONE. The child views
 * are looked up in onFinishInflate, so the adjust methods need inflation to have finished.
 */
package com.cyvolio.kankan.yiplayer;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.kkp.R;

public class VoiceLightWidget extends LinearLayout{
	
	
	private static final int SHOW = 1;
	private static final int HIDE = 0;
	private ImageView statusIcon;
	private TextView percentageText;
	private AudioManager audioManager;
	private int volumeStep;
	private float brightnessStep;
	private int maxVolume;
	private Animation fadeOutAnimation;
	/**
	 * Pixels dragged since the last applied volume change. It is reset to zero once levels are
	 * applied, and until then updateVolumeIcon counts it as partial progress.
	 */
	private int pendingVolumeDelta;
	private float pendingBrightnessDelta;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case SHOW:
				show();
				break;
			case HIDE:
				fadeOut();
				break;
			default:
				break;
			}
		};
	};

	public VoiceLightWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.voice_light_widget, this);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);		
		int screenWidth = ScreenUtil.getScreenWidth(context);		
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// One volume level per share of 70% of the screen width. For example, a 1080 px screen
		// with a maximum of 15 gives 756 / 15 = 50 px per level.
		volumeStep = (int) (screenWidth *0.7)/maxVolume;
		// adjustBrightness divides by brightnessStep*100, which is the screen width, so a full-width drag
		// covers the whole 0..1 brightness range. For example, 54 px on a 1080 px screen adds
		// 0.05.
		brightnessStep =screenWidth/100f;
		
		//	dialog消失动画
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.5f);
		fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
		fadeOutAnimation.setDuration(300);
		// The fade only reaches half opacity, so the listener must set GONE at the end to hide the
		// widget.
		fadeOutAnimation.setAnimationListener(new HideOnAnimationEnd());
		
	}

	@Override
	protected void onFinishInflate() {
		bindViews();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
	
	private void fadeOut(){
		//先退出之前的animation
		clearAnimation();
		//设置新的animation
		startAnimation(fadeOutAnimation);
	}
	
	//显示控件
	private void show(){
		setVisibility(View.VISIBLE);
	}

	private void bindViews() {	
		statusIcon = (ImageView) findViewById(R.id.status);
		percentageText = (TextView) findViewById(R.id.percentage);
	}

	public boolean isShowing(){
		return getVisibility()==View.VISIBLE;
	}

	public void adjustVolume(float px, int width){		
		pendingVolumeDelta += (int) px;
		// Integer division applies whole levels only. For example, with a step of 50, a total of
		// 120 adds 2 levels and the leftover 20 px is dropped when the total resets.
		if(Math.abs(pendingVolumeDelta) >= volumeStep){
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
			currentVolume += pendingVolumeDelta / volumeStep;     
			if(currentVolume < 0) currentVolume = 0;
			else if(currentVolume > maxVolume) currentVolume = maxVolume;

			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
			pendingVolumeDelta = 0;
		}
		// Runs on every call, even below the threshold, so the icon tracks the drag before the
		// volume changes.
		updateVolumeIcon();
	}

	public float readScreenBrightness(Context c){
		int brightness = 0;
		ContentResolver contentResolver = c.getContentResolver();
		try {
			brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// Scales the system setting from 0..255 to 0..1. If the setting is missing, the result is
		// 0.
		return brightness/255f;
	}
	
	public void adjustBrightness(float yPixel, int height, Window window){
		WindowManager.LayoutParams lp = window.getAttributes();
		pendingBrightnessDelta += yPixel;
		// -1 means the window does not override brightness, so the system value is the starting
		// point for the relative change.
		if(lp.screenBrightness == -1){
			lp.screenBrightness = readScreenBrightness(getContext());
		}

		if(Math.abs(pendingBrightnessDelta) >= brightnessStep){
			lp.screenBrightness += pendingBrightnessDelta/(brightnessStep*100);

			if (lp.screenBrightness > 1) lp.screenBrightness = 1;
			// Keeps the window brightness between 0.01 and 1.
			if(lp.screenBrightness <= 0.01f) lp.screenBrightness = 0.01f;            
			window.setAttributes(lp);
			pendingBrightnessDelta = 0;
		}
		updateBrightnessIcon(lp.screenBrightness);
	}
	
	private void updateBrightnessIcon(float brightness){
		int resId ;
		// Five icon buckets: at most 0.01, at most 0.25, at most 0.5, below 1, and exactly 1.
		if(brightness <= 0.01f){
			resId = R.drawable.player_controller_light_status_0;
		}else if(brightness <= 0.25f){
			resId = R.drawable.player_controller_light_status_1;
		}else if(brightness <= 0.5f){
			resId = R.drawable.player_controller_light_status_2;
		}else if(brightness < 1){
			resId = R.drawable.player_controller_light_status_3;
		}else{
			resId = R.drawable.player_controller_light_status_4;
		}
		showStatus(resId,(int)(brightness*100));
	}
	

	private void updateVolumeIcon(){
		// Counts pending pixels as well. For example, volume 7, step 50, pending 30 and maximum 15
		// give 380 / 750 ≈ 0.507, which shows icon status_2 and 50%.
		float percent = (float)(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeStep + pendingVolumeDelta)/(maxVolume*volumeStep);
		if(percent > 1) percent = 1;
    	if(percent < 0) percent = 0;
		int resId;
		if(percent == 0){
			resId = R.drawable.player_controller_volume_status_0;
		}else if(percent <= 0.5f){
			resId = R.drawable.player_controller_volume_status_1;
		}else if(percent < 1){
			resId = R.drawable.player_controller_volume_status_2;
		}else{
			resId = R.drawable.player_controller_volume_status_3;
		}
		showStatus(resId,(int)(percent*100));
	}
	
	private void showStatus(int resId, int level){
		statusIcon.setImageResource(resId);
		percentageText.setText(level + "%");
		handler.sendEmptyMessage(SHOW);
		Message msg = handler.obtainMessage(HIDE);
		// Clears any earlier HIDE so only the newest one waits, and repeated adjustments keep the
		// widget shown.
		handler.removeMessages(HIDE);
		handler.sendMessageDelayed(msg, 500);
		
	}
	
	public class HideOnAnimationEnd implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}
}
