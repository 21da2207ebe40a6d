/*
 * Wraps one MediaPlayer and re-dispatches its callbacks to this class's own listener interfaces,
 * passing itself instead of the MediaPlayer. Listeners may be set at any time, because each
 * callback looks its listener up when it fires and skips a null one. Two flags follow the player's
 * life: prepared goes true in onPrepared and false on error or release. firstFrameShown goes true
 * at the first rendered frame and changes how buffering info is reported.
 */
package com.alnolia.phone.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.alnolia.phone.log.Logger;

import java.io.IOException;

/**
 * 播放引擎：用android.media.MediaPlayer播放，把它的事件转给播放器设置的监听器。
 * 信息事件：701/702 缓冲开始/结束（701的extra为缓冲类型：0 首次缓冲，2 播放中缓冲），
 * 1002 缓冲完成（extra 0 为首次缓冲，即第一帧画面出现时）。
 */
public class PlayerEngine {
    private static final String TAG = "PlayerEngine";

    private static final int INFO_BUFFERING_DONE = 1002; // 缓冲完成
    private static final int BUFFERING_TYPE_FIRST = 0; // 首次缓冲
    private static final int BUFFERING_TYPE_PLAYING = 2; // 播放中缓冲

    public interface OnPreparedListener {
        void onPrepared(PlayerEngine mp);
    }

    public interface InfoListener {
        boolean onInfo(PlayerEngine mp, int what, int extra);
    }

    public interface CompletionListener {
        void onCompletion(PlayerEngine mp);
    }

    public interface ErrorListener {
        boolean onError(PlayerEngine mp, int what, int extra);
    }

    public interface BufferingListener {
        void onBufferingUpdate(PlayerEngine mp, int percent);
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared; // 已准备就绪，可以播放
    private boolean firstFrameShown; // 第一帧画面已出现
    private boolean hardwareDecoder;

    private OnPreparedListener preparedListener;
    private InfoListener infoListener;
    private CompletionListener completionListener;
    private ErrorListener errorListener;
    private BufferingListener bufferingListener;

    public PlayerEngine() {
        // The stream type has to be set before preparing for MediaPlayer to apply it.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared(PlayerEngine.this);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (completionListener != null) {
                    completionListener.onCompletion(PlayerEngine.this);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.warn(TAG, "onError what=" + what + ",extra=" + extra);
                // An error makes the engine unplayable until a later onPrepared sets the flag
                // again.
                prepared = false;
                // Returns false when no error listener is set or it declines; MediaPlayer then
                // goes on to call the completion listener.
                return errorListener != null && errorListener.onError(PlayerEngine.this, what, extra);
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (bufferingListener != null) {
                    bufferingListener.onBufferingUpdate(PlayerEngine.this, percent);
                }
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Example: rendering start (3) is passed on as buffering end (702) with extra 0
                // and then as 1002 with extra 0; only the second call's return value goes back to
                // MediaPlayer.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    // 第一帧画面出现：首次缓冲结束
                    firstFrameShown = true;
                    dispatchInfo(MediaPlayer.MEDIA_INFO_BUFFERING_END, BUFFERING_TYPE_FIRST);
                    return dispatchInfo(INFO_BUFFERING_DONE, BUFFERING_TYPE_FIRST);
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    // The player's own extra is replaced: 0 before the first frame, 2 after it.
                    // Nothing here clears firstFrameShown, so every later buffering start on this
                    // engine reports 2.
                    extra = firstFrameShown ? BUFFERING_TYPE_PLAYING : BUFFERING_TYPE_FIRST;
                }
                return dispatchInfo(what, extra);
            }
        });
    }

    private boolean dispatchInfo(int what, int extra) {
        // False when no info listener is set.
        return infoListener != null && infoListener.onInfo(this, what, extra);
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
    }

    public void setDisplay(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
        // Keeps the screen on through the given holder while playing.
        mediaPlayer.setScreenOnWhilePlaying(true);
    }

    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    public void release() {
        // Cleared before release so isPlayable reports false; a released MediaPlayer cannot be
        // used again, so neither can this engine.
        prepared = false;
        mediaPlayer.release();
    }

    /**
     * 指定是否使用硬件解码。MediaPlayer由系统选择解码器（设备有硬件解码器时即用硬件），这里记下所选的方式
     */
    public void setHardwareDecoder(boolean hardware) {
        // Stores and logs the choice without touching the MediaPlayer.
        hardwareDecoder = hardware;
        Logger.info(TAG, "hardware decoder:" + hardwareDecoder);
    }

    /**
     * 已准备就绪且未出错时可播放
     */
    public boolean isPlayable() {
        // True from onPrepared until the next error or release.
        return prepared;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setOnCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setOnBufferingListener(BufferingListener listener) {
        bufferingListener = listener;
    }
}
