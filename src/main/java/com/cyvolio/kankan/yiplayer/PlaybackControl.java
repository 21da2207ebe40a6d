package com.cyvolio.kankan.yiplayer;

/**
 * 播放控制：控制栏和触摸手势通过它操作播放，由YiPlayerFragment实现
 */
public interface PlaybackControl {

    /** 继续播放 */
    void resumePlayback();

    /** 暂停播放 */
    void pausePlayback();

    /** 停止当前播放 */
    void stopPlayback();

    /** 定位到指定时刻（毫秒） */
    void seekTo(int position);

    /** 当前播放时刻（毫秒） */
    int getCurrentPosition();
}
