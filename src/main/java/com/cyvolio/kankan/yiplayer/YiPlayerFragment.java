/*
 * Embeds video playback in a host activity: player callbacks drive the overlay (buffering bar,
 * play button, retry/replay layout, back button and clear-screen image), step through the playlist
 * and send reports. onCreate maps the PlayDataType argument to a VideoView data type.
 * onActivityCreated runs initViews to build the controller and listeners, then starts
 * startPlayback or loadPlayList through ActionGate. startPlayback passes the current item's URL to
 * playUri, and the player listeners take over from there: prepared picks the decoder, info toggles
 * buffering, completion moves to the next part and then the next item, and error shows the retry
 * layout. The methods share resumePosition, autoPlay, needOpenVideo, surfaceReady and originUrl,
 * and most player events are also passed on to any listener registered on MediaPlayerBridge.
 */
package com.cyvolio.kankan.yiplayer;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.kkp.R;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.autotest.TestYiPlayerActivity;
import com.alnolia.phone.config.ConfigManager;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.jsinterface.MediaPlayerBridge;
import com.alnolia.phone.log.Logger;
import com.alnolia.phone.network.ActionGate;
import com.alnolia.phone.player.PlayerEngine;
import com.alnolia.phone.playlist.ExtendedPlayList;
import com.alnolia.phone.playlist.PlayItem;
import com.alnolia.phone.playlist.PlayListEntry;
import com.alnolia.phone.playlist.PlayListFactory;
import com.alnolia.phone.stats.EventParams;
import com.alnolia.phone.stats.StatsReporter;
import com.alnolia.phone.util.AppPreferences;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.kankan.yiplayer.MediaController.PlayModeListener;
import com.cyvolio.kankan.yiplayer.MediaController.VideoDecoder;
import com.cyvolio.kankan.yiplayer.MediaController.YiPlayMode;

import java.util.Map;

/**
 * 视频播放Fragment，必须插入到Activity中使用
 */

public class YiPlayerFragment extends Fragment implements PlaybackControl {

	private static final String TAG = "YiPlayerFragment"; // log tag
	
	/**
	 * Seconds-style timeout handed to UiHider.create in setupController; it is static, so a change
	 * applies to every instance created afterwards.
	 */
	private static int uiHideTimeout = 4; // 无触摸操作时，UI自动隐藏时间

	private VideoView videoView; // VideoView视图
	private MediaController mediaController; // VideoView所需，用于显示控制UI
	private ProgressBar bufferingBar; // loading进度条
	private ImageButton playButton; // 立即播放按钮
	private RelativeLayout repeatLayout; // 错误提示布局，用于错误时显示
	private TextView repeatText; // 重试按钮
	private ImageView clearScreenView; //清屏

	private ExtendedPlayList playList; // 播放列表

	/**
	 * SystemClock.uptimeMillis() value set by onVideoStart; the first-buffering info event
	 * subtracts it to get firstBufferingDuration.
	 */
	private long bufferStartTime; // 第一缓冲开始时间
	private long firstBufferingDuration; // 第一缓冲持续时长
	/**
	 * Reset to 0 by onVideoStart and raised by the buffering-start info event only when its extra
	 * equals 2.
	 */
	private int bufferingCount; // 缓冲次数

	/**
	 * When set, it overrides the hardware-decoder preference in onPrepared: HARD enables hardware
	 * decoding, any other value disables it.
	 */
	MediaController.VideoDecoder videoDecoder; // 指定的解码器

	private UiHider uiHider;

	/**
	 * Written in onPause from isPlaying() || isPrepared(); onResume uses it to choose between
	 * reopening and showing the paused state.
	 */
	private boolean needOpenVideo = true; // 是否需要打开播放器
	/**
	 * Set to true in each onPause, so the next onResume with the playlist enabled goes through
	 * ActionGate to restart instead of just showing the play button.
	 */
	private boolean hidePlayButton = false; // 隐藏播放按钮
	/**
	 * Cleared by playUri when it seeks and by playNext/playPrevious/playNextPart; onPrepared skips
	 * onPrepareDone once while it is false and then sets it back to true.
	 */
	private boolean autoPlay = true; // 准备就绪时，是否执行就绪处理
	
	private boolean playListEnabled = false; // 是否开启playList
	
	private VideoView.PlayDataType playDataType; //播放数据类型
	/**
	 * Raw argument value: 0, 1 or 2 map to DATA_SOURCE, DATA_STREAM or LIVE_STREAM; any other
	 * value leaves playDataType unchanged.
	 */
	private int playDataTypeIndex;
	
	private Resources resources; //资源访问器
	private Handler handler;
	
	/**
	 * Position passed to playUri by startPlayback; loadPlayList sets it from its seekTo argument,
	 * and a change of item or part resets it to 0.
	 */
	private int resumePosition;

	/**
	 * Set by onVideoStart and cleared by stopPlayback, so surfaceDestroyed calls stopPlayback at
	 * most once per start.
	 */
	private boolean surfaceReady; //surface 是否已就绪可供播放
	
	private RelativeLayout backLayout;// 横屏时，返回按钮布局
	
	private ConnectivityReceiver connectivityReceiver; //网络监听
	
	private AudioManager.OnAudioFocusChangeListener audioFocusListener; // 音频焦点监听器
	
	/**
	 * Cached after the first measurement; 0 means not measured yet.
	 */
	private int statusBarHeight; //状态栏高度
	
	private long lastTimestamp = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must hold a Bundle here, because the fragment reads its data type from it
		// before anything else.
		playDataTypeIndex = getArguments().getInt("PlayDataType");
		if(0 == playDataTypeIndex){
			playDataType = VideoView.PlayDataType.DATA_SOURCE;
		}else if(1 == playDataTypeIndex){
			playDataType = VideoView.PlayDataType.DATA_STREAM;
		}else if(2 == playDataTypeIndex){
			playDataType = VideoView.PlayDataType.LIVE_STREAM;
		}
		Logger.info(TAG, "PlayDataType:" + playDataType);
		// 初始化播放列表
		if (playListEnabled) {
			Intent intent = new Intent();
			intent.putExtra("PLAY_MODE", 0);
			playList = PlayListFactory.create(intent);
			if (playList == null) {
				// Without a playlist the host activity is closed.
				getActivity().finish();
			}
		}
		resources = getResources();
		// Created on the thread running onCreate, so runnables posted by ConnectivityReceiver run
		// on that same thread and can touch the views.
		handler = new Handler();
		connectivityReceiver = new ConnectivityReceiver();
		// Registered for the fragment's whole life and unregistered in onDestroy; the receivers
		// for time ticks and connectivity follow onResume and onPause instead.
		getActivity().registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_yi_player, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views and the controller must exist before onResume, which calls
		// uiHider.setVisibilityListener on the UiHider created during initViews.
		initViews();
		// The buffering bar stays hidden until playback is allowed on a mobile network that is not
		// yet confirmed, or when the customized configuration is active.
		if ((ActionGate.getInstance().isMobileNetwork() 
				&& !ActionGate.getInstance().isPlayConfirmed()) || ConfigManager.getInstance().isCustomized()) {
			// 移动网络且尚未确认时，隐藏缓冲进度条
			bufferingBar.setVisibility(View.GONE);
		}
		// The runnable starts an existing playlist directly; otherwise it calls loadPlayList with
		// the current flag, and while playListEnabled is false that call only resets
		// resumePosition to 0.
		ActionGate.getInstance().checkAndRun(getActivity(),
                0, (null != videoView) && videoView.isInPlaybackState(), new Runnable() {
			@Override
			public void run() {
				hideControlsOverlay();
				if (playList != null) {
					startPlayback();
				}
				else{
					loadPlayList(playListEnabled, 0); // 加载播放列表并播放
				}				
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.info(TAG, "onResume");
		// The reopen logic runs only while the playlist is enabled; stopAndReset clears that flag,
		// which turns this branch off.
		if(playListEnabled) {
			if (needOpenVideo) {
				if (hidePlayButton) {
					// The first runnable resumes playback; the second shows the paused state, but
					// only if the view is not already in a playback state.
					ActionGate.getInstance().checkAndRun(getActivity(),
			                0, new Runnable() {
						@Override
						public void run() {
							videoView.start();
							hideControlsOverlay();
						}
					}, new Runnable() {
						@Override
						public void run() {
							if (!videoView.isInPlaybackState()) {
								showPausedState();
							}
						}
					}, null);
				} else {
					showPausedState();
				}
			} else {
				if (videoView.isPlaying()) {
					videoView.start();
					videoView.pause();
				} else {
					showPausedState();
				}
			}			
		}		
		// Each resume asks for focus again with a new listener; abandonAudioFocus in onPause
		// releases that same listener object.
		requestAudioFocus();
		// These two registrations must stay paired with the unregister calls in onPause;
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		getActivity().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		uiHider.setVisibilityListener(uiVisibilityListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.info(TAG, "onPause");
		getActivity().unregisterReceiver(connectivityReceiver);
		getActivity().unregisterReceiver(timeTickReceiver);
		// Read before the pause below, so it records whether the video was playing or prepared
		// when the fragment left the foreground.
		needOpenVideo = videoView.isPlaying() || videoView.isPrepared();
		videoView.setIsNeedOpenVideo(needOpenVideo);
		hidePlayButton = true;
		videoView.pause();
		abandonAudioFocus();
		updatePlayList();
		// Detaches the controller sync while the fragment is paused; onResume attaches it again.
		uiHider.setVisibilityListener(null);
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.info(TAG, "onStop");
		// Saved here and passed to playUri when this item starts again; another item or part
		// starts from 0.
		resumePosition = videoView.getCurrentPosition();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.info(TAG, "onDestroy");
		// Drops any connectivity runnables still queued, so they cannot touch views after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		getActivity().unregisterReceiver(headsetReceiver);
		if (playList != null) {
		}
	}
	
	/**
	 * 暂停播放
	 */
	private void showPausedState() {
		// pause() is called only when the view reports it can pause; the overlay is switched to
		// the paused look either way.
		if (videoView.canPause()) {
			videoView.pause();
		}
		playButton.setVisibility(View.VISIBLE);
		repeatLayout.setVisibility(View.GONE);
		// The back button is shown only in landscape; in portrait the host handles going back.
		if(mediaController != null && mediaController.getPlayMode() == MediaController.YiPlayMode.LANDSCAPE){
			backLayout.setVisibility(View.VISIBLE);
		}else{
			backLayout.setVisibility(View.GONE);
		}
		bufferingBar.setVisibility(View.GONE);
	}

	/**
	 * 播放失败，需要重试按钮
	 */
	private void showErrorState() {
		playButton.setVisibility(View.GONE);
		repeatLayout.setVisibility(View.VISIBLE);
		if(mediaController != null && mediaController.getPlayMode() == MediaController.YiPlayMode.LANDSCAPE){
			backLayout.setVisibility(View.VISIBLE);
		}else{
			backLayout.setVisibility(View.GONE);
		}
		bufferingBar.setVisibility(View.GONE);
		
		repeatText.setText(resources.getString(R.string.player_retry));
		// setCompoundDrawables uses the drawable's current bounds, so they are first set to its
		// intrinsic size; otherwise the icon could draw with empty bounds.
		Drawable errorDrawable = resources.getDrawable(R.drawable.player_retry_selector);
		if (errorDrawable != null) {
			errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(),
					errorDrawable.getIntrinsicHeight());
		}
		repeatText.setCompoundDrawables(errorDrawable, null, null, null);
	}

	/**
	 * 播放结束
	 */
	private void showReplayState() {
		// Same layout as showErrorState; only the text and the icon differ, which tells replay
		// apart from retry.
		playButton.setVisibility(View.GONE);
		repeatLayout.setVisibility(View.VISIBLE);
		if(mediaController != null && mediaController.getPlayMode() == MediaController.YiPlayMode.LANDSCAPE){
			backLayout.setVisibility(View.VISIBLE);
		}else{
			backLayout.setVisibility(View.GONE);
		}
		bufferingBar.setVisibility(View.GONE); 
		repeatText.setText(resources.getString(R.string.player_replay));//要显示的文字
		Drawable replayDrawable = resources.getDrawable(R.drawable.player_replay_selector);
		if (replayDrawable != null) {
			replayDrawable.setBounds(0, 0, replayDrawable.getIntrinsicWidth(),
					replayDrawable.getIntrinsicHeight());
		}
		repeatText.setCompoundDrawables(replayDrawable, null, null, null);
	}

	/**
	 * 隐藏控制界面
	 */
	private void hideControlsOverlay() {
		playButton.setVisibility(View.GONE);
		backLayout.setVisibility(View.GONE);
	}

	/**
	 * 隐藏重试按钮及提示信息
	 */
	private void hideRepeatLayout(){
		repeatLayout.setVisibility(View.GONE);
		backLayout.setVisibility(View.GONE);
	}
	
	/**
	 * 显示清屏界面
	 */
	private void showClearScreen(){
		if (clearScreenView != null && clearScreenView.getVisibility() != View.VISIBLE) {
			clearScreenView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 延时隐藏清屏界面
	 */
	private void hideClearScreenDelayed(){
		// The check skips posting when the image is already invisible; otherwise it is hidden 500
		// ms later on the view's own queue.
		if (clearScreenView != null && clearScreenView.getVisibility() != View.INVISIBLE) {
			clearScreenView.postDelayed(new Runnable() {
                @Override
                public void run() {
                	clearScreenView.setVisibility(View.INVISIBLE);
                }
            }, 500L);
		}
	}

	/**
	 * 用播放列表初始化控制器
	 */
	private void setupController() {
		// Each call starts in portrait, creates and starts a new UiHider, and only then attaches
		// the controller to the video view, so the controller already holds its UiHider when the
		// view receives it.
		mediaController.setPlayMode(YiPlayMode.PORTRAIT);
		mediaController.setTouchListener(new TouchEventListener(this, mediaController, videoView));
		mediaController.setOnClickPannelListener(panelClickListener);

		// 将播放列表传入
		if (playList != null) {
			if (playList.getCurrentItem() != null) {
				// The title is set only when the list has a current item; the list itself is
				// passed either way.
				mediaController.setVideoTitle(playList.getCurrentItem().getDisplayTitle());
			}
			mediaController.setPlayList(playList);
		}
		uiHider = UiHider.create(getActivity(), videoView, uiHideTimeout);
		uiHider.start();
		mediaController.setUiHider(uiHider);
		videoView.setMediaController(mediaController);
		
	}

	/**
	 * 初始化所有视图
	 */
	private void initViews() {
		Logger.info(TAG, "init views.");
		// Does nothing before the fragment's view exists; existing videoView and controller
		// objects are kept, so only a null controller (see setPlayDataType) is rebuilt.
		if ((getView() != null)) {
			if (videoView == null) {
				videoView = (VideoView) getView().findViewById(R.id.video);
			}
			if (mediaController == null) {
				mediaController = new MediaController(getActivity(), this, playDataType);
			}
			mediaController.setPlayModeListener(new PlayModeListener() {
				
				// Only YiPlayerActivity and MainActivity hosts are told to leave full screen; any
				// other host only has its back button hidden.
				@Override
				public void onPortraitRequested() {				
					if (getActivity() != null) {
						if(getActivity() instanceof YiPlayerActivity){
							((YiPlayerActivity)getActivity()).exitFullscreen();
						} else if (getActivity() instanceof MainActivity) {
							((MainActivity)getActivity()).exitFullscreen();
						}
						if (backLayout != null) {
							backLayout.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onLandscapeRequested() {
					if (getActivity() != null) {
						if(getActivity() instanceof YiPlayerActivity){
							((YiPlayerActivity)getActivity()).enterFullscreen();
						} else if (getActivity() instanceof MainActivity) {
							((MainActivity)getActivity()).enterFullscreen();
						}
					}
				}
			});
			setupController();

			// Listeners are attached again on every call, so a rebuilt controller and the same
			// video view stay wired to this fragment.
			videoView.setOnPreparedListener(preparedListener);
			videoView.setOnCompletionListener(completionListener);
			videoView.setOnErrorListener(errorListener);
			videoView.setOnPlaybackBufferingListener(bufferingListener);
			videoView.setSurfaceListener(surfaceCallback);
			videoView.setOnPlayListener(playListener);
			
			backLayout = (RelativeLayout) getView().findViewById(R.id.rl_back_layout);
			backLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Mirrors panelClickListener.onBack: in landscape it returns to portrait,
					// otherwise it closes the host.
					if(mediaController != null && mediaController.getPlayMode() == YiPlayMode.LANDSCAPE){
						setPlayMode(YiPlayMode.PORTRAIT);
					}else{
						getActivity().finish();
					}	
				}
			});
			bufferingBar = (ProgressBar) getView().findViewById(R.id.buffering);
			playButton = (ImageButton) getView().findViewById(R.id.ib_play);
			repeatText = (TextView) getView().findViewById(R.id.tv_repeat);
			repeatText.setOnClickListener(retryClickListener);
			repeatLayout = (RelativeLayout) getView().findViewById(R.id.rlayout_repeat);
		    playButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActionGate.getInstance().checkAndRun(getActivity(),
							0, new Runnable() {
						@Override
						public void run() {
							// A paused video goes on where it stopped; otherwise the list is started.
							if (videoView.isInPlaybackState()) {
								videoView.start();
								hideControlsOverlay();
							} else {
								startPlayback();
							}
						}
					});
					
				}
			});
		    clearScreenView = (ImageView) getView().findViewById(R.id.iv_clear_screen);
		}
	}
	
	/**
	 * 设置播放器类型
	 * @param playDataType 0、DATA_SOURCE；1、DATA_STREAM；2、LIVE_STREAM
	 */
	public void setPlayDataType(int playDataType){
		// Returns early if the index is outside 0..2 or the type is unchanged; otherwise it drops
		// the controller so initViews builds a new one for the new type.
		this.playDataTypeIndex = playDataType;
		if(0 == playDataTypeIndex && this.playDataType != VideoView.PlayDataType.DATA_SOURCE){
			this.playDataType = VideoView.PlayDataType.DATA_SOURCE;
		}else if(1 == playDataTypeIndex && this.playDataType != VideoView.PlayDataType.DATA_STREAM){
			this.playDataType = VideoView.PlayDataType.DATA_STREAM;
		}else if(2 == playDataTypeIndex && this.playDataType != VideoView.PlayDataType.LIVE_STREAM){
			this.playDataType = VideoView.PlayDataType.LIVE_STREAM;
		}else{
			return;		
		}
		mediaController = null;
		initViews();
	}
	
	/**
	 * 获得播放数据类型
	 */
	public int getPlayDataTypeIndex(){
		return playDataTypeIndex;
	}

	/**
	 * 开始播放
	 */
	private void startPlayback() {
		// Stops any current stream first, so a new item never plays on top of the old one.
		videoView.stopPlayback();
		hideControlsOverlay();
		hideRepeatLayout();
		if (playList != null) {
			PlayItem playItem = playList.getCurrentItem();
			if (playItem != null) {
				Logger.info(TAG, "parsePageUrl,playItem displayTitle:" + playItem.getDisplayTitle());
				// Live streams take the title from the host, which this cast expects to be a
				// YiPlayerActivity.
				if (playDataType == VideoView.PlayDataType.LIVE_STREAM) {
					// 直播时使用直播标题
					if (getActivity() != null) {
						mediaController.setVideoTitle(((YiPlayerActivity) getActivity()).getLiveTitle());
					}
				} else {
					mediaController.setVideoTitle(playItem.getDisplayTitle());
				}
				hideControlsOverlay();
				bufferingBar.setVisibility(View.VISIBLE);
				if(mediaController != null && mediaController.getPlayMode() == YiPlayMode.LANDSCAPE){
					backLayout.setVisibility(View.VISIBLE);
				}else{
					backLayout.setVisibility(View.GONE);
				}
				String url = playItem.getOriginUrl();
				// An empty URL is only logged and nothing is played.
				if (TextUtils.isEmpty(url)) {
					Logger.info(TAG, "originUrl is null");
				} else {
					// Kept for the completion and error reports, which send it with their stats.
					this.originUrl = url;
					Logger.info(TAG, "parsePageUrl,originUrl:" + url);
					// For example, a video left at 30000 in onStop reopens at 30000, while
					// playNext sets resumePosition to 0 first, so the next item starts from the
					// beginning.
					playUri(Uri.parse(url), resumePosition);
				}

			}
		}
	}
	
	/**
	 * 请求音频焦点
	 */
	private void requestAudioFocus(){
		AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				Logger.info(TAG, "audio focus changed. focus=" + focusChange);
			}
		};
		// Asks for transient focus on the music stream; the listener only logs changes, so losing
		// focus does not pause playback here.
		if(audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
			Logger.info(TAG, "request audio focus success.");
		}else{
			Logger.error(TAG, "request audio focus failed.");
		}
	}
	
	/**
	 * 放弃音频焦点
	 */
	private void abandonAudioFocus(){
		if(audioFocusListener != null){
			AudioManager audioManager =(AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
			if(audioManager.abandonAudioFocus(audioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
				Logger.info(TAG, "abandon audio focus success.");
			}else{
				Logger.info(TAG, "abandon audio focus failed.");
			}
			// Cleared so a second call without a request in between does nothing.
			audioFocusListener = null;
		}
	}

	/**
	 * 更新播放列表的进度
	 */
	private void updatePlayList() {
		if (playList != null) {
		}
	}

	/**
	 * 准备就绪时的处理
	 */
	private void onPrepareDone() {
	}

	/**
	 * 视频开始加载时，进行的操作
	 */
	public void onVideoStart() {
		Logger.info(TAG, "video start. position=" + videoView.getCurrentPosition());
		
		// Starts the timer that the first-buffering info event reads; for example, a start at
		// uptime 10000 and the event at 12500 give firstBufferingDuration 2500.
		bufferStartTime = SystemClock.uptimeMillis();
		firstBufferingDuration = 0;
		bufferingCount = 0;
		surfaceReady = true;
	}

	/**
	 * 停止播放
	 */
	@Override
	public void stopPlayback() {
		if (playList != null) {
		}
		// This does not stop the video view; callers such as playNext rely on startPlayback, which
		// calls videoView.stopPlayback.
		surfaceReady = false;
	}

	/**
	 * UI显示状态监听器
	 */
	private UiHider.VisibilityListener uiVisibilityListener = new UiHider.VisibilityListener() {
		@TargetApi(13)
		@Override
		public void onVisibilityChanged(boolean visible) {
			// A null controller falls to the else branch, whose own null check makes it do
			// nothing.
			if (visible && mediaController != null) {
				if (!mediaController.isControlsShowing()) {
					mediaController.showControls();
				}
			} else {
				if (mediaController != null && mediaController.isControlsShowing()) {
					mediaController.hide();
				}
			}
		}
	};

	/**
	 * 耳机插拔监听器，耳机拔出时暂停播放
	 */
	private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1 and is ignored; on ACTION_HEADSET_PLUG a state of 0 means
			// the headset was unplugged.
			int state = intent.getIntExtra("state", -1);
			if (0 == state) {
				if (videoView != null && videoView.isPlaying()) {
					videoView.pause();
				}
			}
		}

	};

	/**
	 * 视频准备就绪监听器
	 */
	private PlayerEngine.OnPreparedListener preparedListener = new PlayerEngine.OnPreparedListener() {
		@Override
		public void onPrepared(PlayerEngine mp) {
			Logger.info(TAG, "onPrepared");
			TestYiPlayerActivity.preparedTime = System.currentTimeMillis();
			// An explicit decoder wins. Otherwise hardware decoding is turned on only if the
			// preference asks for it and the engine reports isPlayable(). If neither holds, the
			// engine's setting is not changed.
			if(videoDecoder != null){
				mp.setHardwareDecoder(videoDecoder == VideoDecoder.HARD);
			}else{
				if (AppPreferences.getInstance().isHardwareDecoder() && mp.isPlayable()) {
					mp.setHardwareDecoder(true);
				}
			}
			
			// autoPlay is reset after the check, so a false value suppresses onPrepareDone for one
			// prepare only.
			if (autoPlay) {
				onPrepareDone();
			}
			autoPlay = true;
			mp.setOnInfoListener(infoListener);
			
			// The status bar height is given to the controller only below Jelly Bean; 0 means it
			// has not been measured yet.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				if(0 == statusBarHeight){
					statusBarHeight = ScreenUtil.getStatusBarHeight(getActivity());
				}
				mediaController.setStatusBarHeight(statusBarHeight);
			}
			hideRepeatLayout(); 
			hideControlsOverlay();
			
			if(MediaPlayerBridge.getInstance().mOnPreparedListener != null){
				MediaPlayerBridge.getInstance().mOnPreparedListener.onPrepared(mp, videoView.getCurrentPosition());
			}
		}
	};

	/**
	 * 播放器信息监听器
	 */
	private final PlayerEngine.InfoListener infoListener = new PlayerEngine.InfoListener() {

		@Override
		public boolean onInfo(PlayerEngine mp, int what, int extra) {
			Logger.info(TAG, "onInfo:smg" + what + ",extra:" + extra);
			// Codes not handled here return false and are not forwarded to MediaPlayerBridge.
			switch (what) {
				case 701: // 缓冲开始
					hideRepeatLayout();
					hideControlsOverlay();
					bufferingBar.setVisibility(View.VISIBLE);
					if(mediaController != null && mediaController.getPlayMode() == YiPlayMode.LANDSCAPE){
						backLayout.setVisibility(View.VISIBLE);
					}else{
						backLayout.setVisibility(View.GONE);
					}
					// Only a buffering start whose extra equals 2 adds to bufferingCount.
					if(extra == 2){
						bufferingCount++;
					}
					break;
	
				case 702: // 缓冲结束
					bufferingBar.setVisibility(View.GONE);
					backLayout.setVisibility(View.GONE);
					break;
	
				case 1002:
					hideClearScreenDelayed();
					hideControlsOverlay();
					switch(extra){
						case 0: // 首次缓冲
							firstBufferingDuration = SystemClock.uptimeMillis() - bufferStartTime;
							Logger.info(TAG, "on info BUFFERING_TYPE_FIRST" + firstBufferingDuration);
							// 开播完成：唤醒等待的自动测试线程
							synchronized (TestYiPlayerActivity.playLock) {
								TestYiPlayerActivity.playLock.notify();
							}
							break;
						default:
							break;
					}				
					break;
	
				default:
					return false;
			}
			if(MediaPlayerBridge.getInstance().mOnInfoListener != null){
				MediaPlayerBridge.getInstance().mOnInfoListener.onInfo(mp, videoView.getCurrentPosition(), what, extra);
			}
			return true;
		}
	};

	/**
	 * 视频播放完成监听器，视频播放完成后的操作
	 */
	private PlayerEngine.CompletionListener completionListener = new PlayerEngine.CompletionListener() {

		@Override
		public void onCompletion(PlayerEngine mp) {
			Logger.info(TAG, "onCompletion");
			bufferingBar.setVisibility(View.GONE);
			showClearScreen();
			// A YiPlayerActivity host is only asked to end the live session; parts, the playlist
			// and stats are not touched.
			if (getActivity() != null
					&& getActivity() instanceof YiPlayerActivity) {
				((YiPlayerActivity) getActivity()).requestLiveEnd();
			} else {
				// The next part of the same item is tried first; the item counts as complete only
				// after its last part.
				if (!playNextPart()) {
					playList.getCurrentItem().onPlaybackCompleted();
					if(MediaPlayerBridge.getInstance().mOnCompletionListener != null){
						MediaPlayerBridge.getInstance().mOnCompletionListener.onCompletion(mp, videoView.getCurrentPosition());
					}
					
					//播放完成时间 
					int completeDuration = videoView.getDuration() / 1000;
					int durationType = completeDuration;
					if(durationType <= 60){
						durationType = completeDuration;
					}else if(durationType > 60 && durationType <= 600){
						durationType = durationType / 10 * 10;
					}else{
						durationType = 601;
					}
					StatsReporter.getInstance().reportCompletion(originUrl, durationType, completeDuration);
					
					// When no later entry can be played, the replay layout is shown instead.
					if (!playNext()) {
						showReplayState();
					}
				}
			}
		}

	};
	
	/**
	 * 播放出错监听器
	 */
	private PlayerEngine.ErrorListener errorListener = new PlayerEngine.ErrorListener() {

		@Override
		public boolean onError(PlayerEngine mp, int framework_err, int impl_err) {
			// The toast and retry layout come first; the bridge, the stats report and the
			// analytics event follow. The method returns true, marking the error as handled here.
			showToast(resources.getString(R.string.failed_to_play_tips), 0);
			showErrorState();
			if (playList != null) {
			}
			if(MediaPlayerBridge.getInstance().mOnErrorListener != null){
				MediaPlayerBridge.getInstance().mOnErrorListener.onError(mp, videoView.getCurrentPosition(), framework_err, impl_err);
			}
			
			StatsReporter.getInstance().reportError(originUrl, framework_err, impl_err);
			
			// Both codes are sent as decimal strings under error_type and error_code.
			Map<String, String> stats = new EventParams.EventParamsBuilder()
					.put("error_type", "" + framework_err)
					.put("error_code", "" + impl_err)
					.build();
			MobclickAgent.onEvent(getActivity(), "app_player_error", stats);
			return true;
		}
	};
	
	/**
	 * 视频缓冲监听器
	 */
	private PlayerEngine.BufferingListener bufferingListener = new PlayerEngine.BufferingListener() {
		@Override
		public void onBufferingUpdate(PlayerEngine mp, int percent) {
			if(MediaPlayerBridge.getInstance().mOnPlayBackBufferingListener != null){
				MediaPlayerBridge.getInstance().mOnPlayBackBufferingListener.onPlayBackBuffering(mp,
						videoView.getCurrentPosition(), percent);
			}
		}
	};
	/**
	 * 视频开始、暂停时主动回调
	 */
	private VideoView.PlaybackListener playListener = new VideoView.PlaybackListener() {
		
		@Override
		public void onStart() {
			hideControlsOverlay();
			if(MediaPlayerBridge.getInstance().mOnStartListener != null){
				MediaPlayerBridge.getInstance().mOnStartListener.onStart(videoView.getCurrentPosition());
			}
		}
		
		@Override
		public void onPause() {
			// Any pause, including one from the headset or connectivity receivers, shows the play
			// button.
			showPausedState();
			if(MediaPlayerBridge.getInstance().mOnPauseListener != null){
				MediaPlayerBridge.getInstance().mOnPauseListener.onPause(videoView.getCurrentPosition());
			}
		}
	};
	
	/**
	 * surface 监听
	 */
	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Logger.info(TAG, "surface destroyed.");
			// Guarded so that one start leads to at most one stopPlayback when its surface is
			// destroyed.
			if (surfaceReady) {
				stopPlayback();
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Logger.info(TAG, "surface created");
			if(mediaController != null && mediaController.getPlayMode() == YiPlayMode.LANDSCAPE){
				backLayout.setVisibility(View.VISIBLE);
			}else{
				backLayout.setVisibility(View.GONE);
			}
			// Restarts the buffering timer and counters and marks the surface as ready.
			onVideoStart();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Logger.info(TAG, "surface changed.," + "format:" + format + ","
					+ "width:" + width + "," + "height:" + height);
		}
	};

	/** 时间变化广播接收器 */
	private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_TIME_TICK arrives once a minute, and only between onResume and onPause, when
			// this receiver is registered.
			updatePlayList();
		}

	};

	/**
	 * 重试按钮监听器
	 */
	private View.OnClickListener retryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The gate decides whether retryRunnable runs.
			ActionGate.getInstance().checkAndRun(getActivity(), 0, retryRunnable);
									
		}

	};
	private Runnable retryRunnable = new Runnable() {
		
		@Override
		public void run() {
			hideControlsOverlay();
			hideRepeatLayout();
			// A finished video is replayed from the start; otherwise a view still in a playback
			// state resumes, and only a failed one reloads through startPlayback. In both cases a
			// control listener on MediaPlayerBridge takes over when one is set.
			if(videoView.isCompleted()){
				if (MediaPlayerBridge.getInstance()!= null && MediaPlayerBridge.getInstance().mMediaControlListener != null) {
					MediaPlayerBridge.getInstance().mMediaControlListener.onReplay();
				}else{
					startPlayback();
				}
			}else{
				if (MediaPlayerBridge.getInstance()!= null && MediaPlayerBridge.getInstance().mMediaControlListener != null) {
					MediaPlayerBridge.getInstance().mMediaControlListener.onRetry();
				}else{
					if(videoView.isInPlaybackState()){
						videoView.start();
					}else{
						startPlayback();
					}
				}
			}
		}
	};

	/**
	 * 控制器监听器
	 */
	private MediaController.ClickPanelListener panelClickListener = new MediaController.ClickPanelListener() {
		@Override
		public void onBack() {
			if(mediaController.getPlayMode() == YiPlayMode.LANDSCAPE){
				setPlayMode(YiPlayMode.PORTRAIT);
				
			}else{
				getActivity().finish();
			}
		}
		
		@Override
		public void onNext() {
			YiPlayerFragment.this.onNext();
		}

		@Override
		public void onSourceChanged(final Uri uri, final int position) {
			// A source switch plays the given URI at the given position, but only through the
			// gate.
			ActionGate.getInstance().checkAndRun(getActivity(), 
			                0, new Runnable() {
						@Override
						public void run() {
							playUri(uri, position);
						}
					});
					
		}

		
		@Override
		public void onSeek(int position) {
			updatePlayList();
		}

		@Override
		public void onPrevious() {
			YiPlayerFragment.this.onPrevious();
		}
	};

	/**
	 * 播放上一个视频按钮监听器
	 */
	private void onPrevious() {
		ActionGate.getInstance().checkAndRun(getActivity(),
                0, new Runnable() {
			@Override
			public void run() {
				playPrevious();
			}
		});
		
	}

	/**
	 * 播放下一个视频按钮监听器
	 */
	private void onNext() {
		ActionGate.getInstance().checkAndRun(getActivity(), 
                0, new Runnable() {
			@Override
			public void run() {
				playNext();
			}
		});
	}

	/**
	 * 播放上一个视频
	 * 
	 * @return 如果播放上一个视频则返回<code>true</code>, 否则返回<code>false</code>
	 */
	private boolean playPrevious() {
		// stopPlayback runs first, so the flags are reset even when no earlier entry exists.
		stopPlayback();
		if (playList != null) {
			PlayListEntry playItem = null;
			// Null entries are skipped; the loop stops at the first non-null one or at the start
			// of the list.
			while (playItem == null && playList.hasPrevious()) {
				playItem = playList.previous();
			}
			if (playItem != null) {
				// The new entry starts from 0, and autoPlay is cleared so the first onPrepared
				// after it skips onPrepareDone.
				resumePosition = 0;
				startPlayback();
				needOpenVideo = true;
				autoPlay = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * 播放下一个视频
	 * 
	 * @return 如果播放下一个视频则返回<code>true</code>, 否则返回<code>false</code>
	 */
	private boolean playNext() {
		stopPlayback();
		if (playList != null) {
			PlayListEntry playItem = null;
			// Like playPrevious but forward; false means the list is exhausted, and the completion
			// listener then shows the replay layout.
			while (playItem == null && playList.hasNext()) {
				playItem = playList.next();
			}

			if (playItem != null) {
				resumePosition = 0;
				startPlayback();
				needOpenVideo = true;
				autoPlay = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * 播放视频的下一段
	 * 
	 * @return 如果播放下一段则返回<code>true</code>, 否则返回<code>false</code>
	 */
	private boolean playNextPart() {
		stopPlayback();
		if (playList != null && playList.getCurrentItem() != null) {
			PlayItem playItem = playList.getCurrentItem();
			if (playItem.hasNextPart()) {
				// The item moves to its next part before that part is checked; a part with no URLs
				// makes this return false, so the caller treats the whole item as finished.
				playItem.moveToNextPart();
				Episode.Part part = playItem.getCurrentPart();
				if (part != null && part.urls != null && part.urls.length > 0) {
					resumePosition = 0;
					startPlayback();
					needOpenVideo = true;
					autoPlay = false;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Set by startPlayback from each non-empty item URL; stays null until the first such URL.
	 */
	private String originUrl;

	/**
	 * 播放视频
	 * 
	 * @param uri
	 *            播放的uri
	 * @param seekTo
	 *            要播放到的时刻
	 */
	private void playUri(Uri uri, int seekTo) {
		if (uri != null) {
			hideControlsOverlay();
			bufferingBar.setVisibility(View.VISIBLE);
			// The URI is opened with the current data type and started at once; onVideoStart then
			// restarts the buffering stats.
			videoView.setVideoUri(uri, playDataType);
			videoView.start();
			onVideoStart();
			// Only positive positions seek, so 0 or a negative value plays from the start and
			// leaves autoPlay unchanged.
			if (seekTo > 0) {
				videoView.seekTo(seekTo);
				autoPlay = false;
			}
		} else {
			showErrorState();
			showToast(resources.getString(R.string.failed_to_play_tips), 0);
		}
	}
	
	/**
	 * Toast 提示
	 * @param message
	 * @param duration
	 */
	protected void showToast(CharSequence message, int duration) {
		FragmentActivity activity = getActivity();		
		// Skipped once the fragment is detached, when getActivity() returns null.
		if (activity != null) {
			ScreenUtil.showToast(activity, message, duration);
		}
	}

	public void setPlayMode(YiPlayMode mode) {
		// Requires a controller; unlike setPlayModeIfChanged, there is no null check and no check
		// for an unchanged mode.
		mediaController.changePlayMode(mode);
	}
	
	/**
	 * 加载播放列表并播放
	 * 
	 * @param playHistory
	 *            是否是播放历史记录
	 * @param seekTo
	 *            重新开始播放的时刻
	 */
	public void loadPlayList(boolean playHistory, int seekTo) {
		resumePosition = seekTo;
		playListEnabled = playHistory;
		// Does nothing unless the playlist is enabled and the fragment is attached; when the call
		// disables it, only resumePosition and the flag change.
		if (playListEnabled && isAdded()) {
				Intent intent = new Intent();
				intent.putExtra("PLAY_MODE", 0);
				playList = PlayListFactory.create(intent);
				if (playList == null) {
					getActivity().finish();
				}
				if(playList != null && mediaController !=null){
					mediaController.setPlayList(playList);
				}
				// If the gate allows it the list starts playing; the second runnable shows the
				// paused state instead.
				ActionGate.getInstance().checkAndRun(getActivity(),
                        0, new Runnable() {
					@Override
					public void run() {							
						startPlayback();	
					}
				}, new Runnable() {
					@Override
					public void run() {							
						showPausedState();								
					}
				});
		}
	}

	public boolean handleBackKeyEvent(KeyEvent event) {
		// Only the ACTION_DOWN of the back key is handled, so the matching ACTION_UP returns
		// false.
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {			
				return handleBackKey();
			}
		}
		return false;
	}

	public boolean handleBackKey() {
		// true means the key was used to leave landscape; false leaves the back press to the host.
		if(mediaController != null && mediaController.getPlayMode() == YiPlayMode.LANDSCAPE){
			setPlayMode(YiPlayMode.PORTRAIT);
			return true;
		}else{
			return false;
		}
	}
	
	public void resumePlayback(){
		if (videoView != null && videoView.isInPlaybackState()) {
			videoView.start();
		}
	}
	
	public void pausePlayback(){	
		if (videoView != null && videoView.canPause()) {
			videoView.pause();
			Logger.info(TAG, "media play pause from YiPlayerFragment");
		}
	}
	
	public void stopAndReset(){
		if (videoView != null) {
			// Posted to the video view's queue, so the reset runs on the UI thread even when
			// called from another thread.
			videoView.post(new Runnable() {
	            @Override
	            public void run() {
	            	// Clearing both flags stops onResume from reopening the video or using the
	            	// playlist.
	            	needOpenVideo = false;
	                playListEnabled = false;
	                bufferingBar.setVisibility(View.GONE);
	                videoView.stopPlayback();
	                hideRepeatLayout();
					hideControlsOverlay();
					showClearScreen();
	            }
	    	});
		}
	}
	
	public int getCurrentPosition(){
		// Returns 0 when no video view exists yet.
		int position = 0;
		if (videoView != null) {
			position = videoView.getCurrentPosition();
		}
		return position;
	}
	
	public void seekTo(int position){
		// Negative positions and a missing view are ignored.
		if (position >= 0) {
			if (videoView != null) {
				videoView.seekTo(position);
			}
		}
	}
	
	public YiPlayMode getPlayMode(){
		if (mediaController != null) {
			return mediaController.getPlayMode();
		}
		// null until initViews has created a controller.
		return null;
	}

	public void setPlayModeIfChanged(YiPlayMode expectPlayMode) {
		if (mediaController != null){
			// changePlayMode runs only when the mode actually changes; null or any other value is
			// ignored.
			if(expectPlayMode == YiPlayMode.LANDSCAPE){
				if(mediaController.getPlayMode() != YiPlayMode.LANDSCAPE){
					mediaController.changePlayMode(YiPlayMode.LANDSCAPE);
				}
			}else if(expectPlayMode == YiPlayMode.PORTRAIT){
				if(mediaController.getPlayMode() != YiPlayMode.PORTRAIT){
					mediaController.changePlayMode(YiPlayMode.PORTRAIT);
				}
			}
		}
	}
	
	/**
	 * 网络状态切换广播接收器
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {
		/**
		 * Network seen in the previous broadcast; null means no connection.
		 */
		private NetworkInfo lastNetworkInfo;

		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				// Both null is skipped. If exactly one is null, the second clause short-circuits
				// before getType() is reached. Only when both are set are the network types
				// compared, for example Wi-Fi to mobile.
				if ((lastNetworkInfo != null || networkInfo != null)
						&& ((lastNetworkInfo == null && networkInfo != null)
								|| (lastNetworkInfo != null && networkInfo == null)
								|| lastNetworkInfo.getType() != networkInfo.getType())) {
					// 网络状态变化，包括断网（或从断网恢复）、网络类型变化等情况
					if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
						// Moving to Wi-Fi resets the mobile permission, so a later switch back to
						// mobile must be allowed again.
						ActionGate.getInstance().setMobileAllowed(false);
					}
					// The response runs on the fragment's handler, outside the broadcast callback.
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (networkInfo == null) { // 断网
								// With no network, the gate is called with no runnable to run.
								ActionGate.getInstance().checkAndRun(
		            			                getActivity(), 0, null);
							} else { // 正常恢复网络连接
								// On mobile, playback that is not yet confirmed is paused and
								// resumes only if the gate runs the restart runnable.
								if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
										&& videoView.isPlaying()
										&& !ActionGate.getInstance().isPlayConfirmed()) {
									videoView.pause();
									ActionGate.getInstance().checkAndRun(getActivity(),
											0,
											new Runnable() {
												@Override
												public void run() {
													videoView.start();												
												}
											});
								}
							}
						}
					});

				}
				// Updated on every broadcast, including ones where the network type did not
				// change.
				lastNetworkInfo = networkInfo;
			}
		}
	}
	
}
