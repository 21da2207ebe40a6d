/*
 * Plays one Uri through a PlayerEngine onto this SurfaceView, tracking a current state and a
 * target state separately, so calls made before preparation finishes take effect once it does.
 * setVideoUri opens a new engine and prepares it asynchronously. onPrepared records the video size
 * for measuring, applies a pending seek, and starts playback if start() was requested. When the
 * surface is destroyed, the engine is released and the position saved; when a surface is created
 * again, the video is reopened only if needOpenVideo is set. Engine callbacks update the state
 * first, then pass on to the outside listeners.
 */
package com.cyvolio.kankan.yiplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alnolia.phone.log.Logger;
import com.alnolia.phone.player.PlayerEngine;

import java.io.IOException;

/**
 * 视频视图：在SurfaceView上通过PlayerEngine播放一个Uri。
 * surface销毁时释放播放器，重建时若需要（setIsNeedOpenVideo）重新打开并回到原来的位置。
 */
public class VideoView extends SurfaceView {
    private static final String TAG = "VideoView";

    /**
     * 播放数据类型：页面给出的地址、点播剧集、直播
     */
    public enum PlayDataType {
        DATA_SOURCE, DATA_STREAM, LIVE_STREAM
    }

    /**
     * 开始、暂停播放时回调
     */
    public interface PlaybackListener {
        void onStart();

        void onPause();
    }

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private Uri uri;
    private PlayDataType playDataType;
    private PlayerEngine engine;
    private SurfaceHolder surfaceHolder;
    private int currentState = STATE_IDLE;
    /**
     * What callers asked for, applied when preparation completes, while currentState follows the
     * engine.
     */
    private int targetState = STATE_IDLE;
    /**
     * Position in ms to seek to after the next preparation, with 0 meaning none; it is also what
     * getCurrentPosition reports outside playback state.
     */
    private int seekWhenPrepared;
    private int bufferPercentage;
    private int videoWidth;
    private int videoHeight;
    /**
     * Starts true, so a surface created with no engine reopens the current uri.
     */
    private boolean needOpenVideo = true;

    private PlayerEngine.OnPreparedListener onPreparedListener;
    private PlayerEngine.CompletionListener onCompletionListener;
    private PlayerEngine.ErrorListener onErrorListener;
    private PlayerEngine.BufferingListener onBufferingListener;
    private PlaybackListener playbackListener;
    private SurfaceHolder.Callback surfaceListener;
    private MediaController mediaController;

    public VideoView(Context context) {
        super(context);
        getHolder().addCallback(surfaceCallback);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(surfaceCallback);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getHolder().addCallback(surfaceCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 按视频宽高比缩放到可用区域内
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Aspect ratios are compared by cross-multiplying: a 1920x1080 video in a 1080x1080
            // space gives 1920*1080 > 1080*1080, so height shrinks to 1080*1080/1920 = 607.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * 设置播放地址并开始准备
     */
    public void setVideoUri(Uri uri, PlayDataType playDataType) {
        Logger.info(TAG, "setVideoUri:" + uri + ",type:" + playDataType);
        this.uri = uri;
        this.playDataType = playDataType;
        // A new source starts from the beginning, dropping any position saved from an earlier
        // surface loss.
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        if (uri == null) {
            return;
        }
        // release(false) drops the old engine but keeps targetState, so a start() requested before
        // this reopen still runs in onPrepared.
        release(false);
        engine = new PlayerEngine();
        engine.setOnPreparedListener(preparedListener);
        engine.setOnCompletionListener(completionListener);
        engine.setOnErrorListener(errorListener);
        engine.setOnBufferingListener(bufferingListener);
        bufferPercentage = 0;
        try {
            engine.setDataSource(getContext(), uri);
            // With no surface yet, the engine prepares without a display, and surfaceCreated
            // attaches one later.
            if (surfaceHolder != null) {
                engine.setDisplay(surfaceHolder);
            }
            engine.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Logger.warn(TAG, "unable to open " + uri + ": " + e);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // Reports the failure through the same path as an engine error, so the outside error
            // listener hears it too.
            errorListener.onError(engine, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release(boolean clearTargetState) {
        if (engine != null) {
            engine.release();
            engine = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    public void start() {
        // Before preparation this only records targetState, and onPrepared calls start again; the
        // playback listener fires only when the engine goes from not playing to playing.
        if (isInPlaybackState() && !engine.isPlaying()) {
            engine.start();
            currentState = STATE_PLAYING;
            if (playbackListener != null) {
                playbackListener.onStart();
            }
        }
        targetState = STATE_PLAYING;
    }

    public void pause() {
        // 只在真正由播放转为暂停时回调，回调里再次pause不会重复回调
        if (isInPlaybackState() && engine.isPlaying()) {
            engine.pause();
            currentState = STATE_PAUSED;
            if (playbackListener != null) {
                playbackListener.onPause();
            }
        }
        targetState = STATE_PAUSED;
    }

    public void seekTo(int msec) {
        // 直播不能定位
        if (playDataType == PlayDataType.LIVE_STREAM) {
            return;
        }
        // While not yet prepared the position is kept for onPrepared; after a direct seek the
        // pending value is cleared.
        if (isInPlaybackState()) {
            engine.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    /**
     * 停止播放并释放播放器，清除播放地址
     */
    public void stopPlayback() {
        // release(true) also clears targetState, so a later open does not start playing by itself.
        release(true);
        uri = null;
        seekWhenPrepared = 0;
    }

    public boolean isInPlaybackState() {
        // True once an engine has finished preparing: prepared, playing, paused or completed.
        return engine != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && engine.isPlaying();
    }

    /**
     * 已准备就绪、尚未开始播放
     */
    public boolean isPrepared() {
        return currentState == STATE_PREPARED;
    }

    public boolean isCompleted() {
        return currentState == STATE_PLAYBACK_COMPLETED;
    }

    /**
     * 有播放器且未出错时可暂停；准备中暂停则就绪后不开始播放
     */
    public boolean canPause() {
        return engine != null && currentState != STATE_ERROR;
    }

    /**
     * 未在播放状态时返回准备好后要定位到的位置
     */
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return engine.getCurrentPosition();
        }
        return seekWhenPrepared;
    }

    /**
     * 未在播放状态时返回-1
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            return engine.getDuration();
        }
        return -1;
    }

    public int getBufferPercentage() {
        // openVideo resets this to 0, so a new source reports no buffering until its first update.
        return engine != null ? bufferPercentage : 0;
    }

    /**
     * surface重建时是否重新打开视频
     */
    public void setIsNeedOpenVideo(boolean needOpenVideo) {
        this.needOpenVideo = needOpenVideo;
    }

    public void setMediaController(MediaController controller) {
        if (mediaController != null && mediaController != controller) {
            mediaController.detach();
        }
        mediaController = controller;
        if (controller != null) {
            controller.setAnchorView(this);
        }
    }

    public void setOnPreparedListener(PlayerEngine.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(PlayerEngine.CompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(PlayerEngine.ErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnPlaybackBufferingListener(PlayerEngine.BufferingListener listener) {
        onBufferingListener = listener;
    }

    public void setOnPlayListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    public void setSurfaceListener(SurfaceHolder.Callback listener) {
        surfaceListener = listener;
    }

    private final PlayerEngine.OnPreparedListener preparedListener = new PlayerEngine.OnPreparedListener() {
        @Override
        public void onPrepared(PlayerEngine mp) {
            currentState = STATE_PREPARED;
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            requestLayout();
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            // The outside listener has already run and seen the video prepared but not playing;
            // seekTo now goes straight to the engine because the state is PREPARED.
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            if (targetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final PlayerEngine.CompletionListener completionListener = new PlayerEngine.CompletionListener() {
        @Override
        public void onCompletion(PlayerEngine mp) {
            // targetState follows too, so isCompleted stays true until a later start or open.
            currentState = STATE_PLAYBACK_COMPLETED;
            targetState = STATE_PLAYBACK_COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    private final PlayerEngine.ErrorListener errorListener = new PlayerEngine.ErrorListener() {
        @Override
        public boolean onError(PlayerEngine mp, int what, int extra) {
            Logger.warn(TAG, "error:" + what + "," + extra);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (onErrorListener != null) {
                onErrorListener.onError(mp, what, extra);
            }
            // 错误已在这里处理，不再转为播放完成
            return true;
        }
    };

    private final PlayerEngine.BufferingListener bufferingListener = new PlayerEngine.BufferingListener() {
        @Override
        public void onBufferingUpdate(PlayerEngine mp, int percent) {
            bufferPercentage = percent;
            if (onBufferingListener != null) {
                onBufferingListener.onBufferingUpdate(mp, percent);
            }
        }
    };

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
            // An engine here was opened while no surface existed, so it only needs the display
            // attached.
            if (engine != null) {
                engine.setDisplay(holder);
            } else if (needOpenVideo) {
                openVideo();
            }
            if (surfaceListener != null) {
                // The outside surface listener runs after the engine has been given the new
                // display.
                surfaceListener.surfaceCreated(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (surfaceListener != null) {
                surfaceListener.surfaceChanged(holder, format, width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceHolder = null;
            if (surfaceListener != null) {
                surfaceListener.surfaceDestroyed(holder);
            }
            // 没有surface不能显示，释放播放器并记下位置，重建时再打开
            if (isInPlaybackState()) {
                // Read while the engine still exists, because release below sets it to null.
                seekWhenPrepared = engine.getCurrentPosition();
            }
            // release(false) keeps targetState, so a video that was playing starts again once it
            // is reopened and prepared.
            release(false);
        }
    };
}
