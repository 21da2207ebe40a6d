/*
 * Turns touches on the player view into actions: a tap toggles the controls, a horizontal drag
 * previews a seek and commits it on release, and a vertical drag adjusts brightness on the left
 * half or volume on the right. ACTION_DOWN records the start point. The first move beyond the
 * touch slop fixes the mode for the rest of the gesture, later moves apply it, and ACTION_UP or
 * ACTION_CANCEL ends it. Seeks go through the MediaController, starting from the PlaybackControl
 * position, and the adjustment widget is found in the view tree once and then cached.
 */
package com.cyvolio.kankan.yiplayer;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 播放界面触摸手势：点击显示/隐藏控制栏；横向拖动调整进度（整个宽度对应整个时长）；
 * 纵向拖动时左半边调亮度、右半边调音量，由VoiceLightWidget显示
 */
public class TouchEventListener implements View.OnTouchListener {

    private static final int MODE_NONE = 0; // 尚未拖动（点击）
    private static final int MODE_SEEK = 1;
    private static final int MODE_BRIGHTNESS = 2;
    private static final int MODE_VOLUME = 3;
    private static final int MODE_IGNORE = 4; // 不能定位（如直播）时的横向拖动

    private final PlaybackControl playbackControl;
    private final MediaController mediaController;
    private final VideoView videoView;
    /**
     * Density-scaled distance a finger must move before a touch counts as a drag rather than a
     * tap.
     */
    private final int touchSlop;
    private VoiceLightWidget voiceLightWidget;

    private int mode = MODE_NONE;
    private float downX;
    private float downY;
    private float lastY;
    private int seekStartPosition;
    private int seekPosition;

    public TouchEventListener(PlaybackControl playbackControl, MediaController mediaController, VideoView videoView) {
        this.playbackControl = playbackControl;
        this.mediaController = mediaController;
        this.videoView = videoView;
        this.touchSlop = ViewConfiguration.get(videoView.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_NONE;
                downX = event.getX();
                downY = event.getY();
                lastY = downY;
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (mode == MODE_NONE) {
                    // Both offsets are measured from the down point, so a finger that wanders
                    // within the slop on both axes still ends as a tap.
                    if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                        break;
                    }
                    mode = startDrag(v, dx, dy);
                    // 拖动期间不让外层（如下拉刷新）截走事件
                    if (v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mode == MODE_SEEK) {
                    int duration = videoView.getDuration();
                    // The full view width maps to the full duration: on a 1000 px view with a
                    // 600000 ms video, dragging 250 px right from 60000 ms gives 210000 ms, which
                    // is then clamped to [0, duration].
                    seekPosition = seekStartPosition + (int) (dx / v.getWidth() * duration);
                    seekPosition = Math.max(0, Math.min(seekPosition, duration));
                    mediaController.showSeekPosition(seekPosition);
                } else if (mode == MODE_BRIGHTNESS || mode == MODE_VOLUME) {
                    VoiceLightWidget widget = findVoiceLightWidget();
                    if (widget != null) {
                        // 向上拖动为增加
                        float delta = lastY - event.getY();
                        if (mode == MODE_BRIGHTNESS) {
                            widget.adjustBrightness(delta, v.getHeight(), mediaController.getActivity().getWindow());
                        } else {
                            widget.adjustVolume(delta, v.getWidth());
                        }
                    }
                    // Brightness and volume take the step since the last move, unlike seek, which
                    // uses the total offset from downX.
                    lastY = event.getY();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture neither toggles nor seeks, and the seek is committed only
                // here, since moves just preview it.
                if (mode == MODE_NONE && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mediaController.toggleControls();
                } else if (mode == MODE_SEEK) {
                    mediaController.seekTo(seekPosition);
                }
                mode = MODE_NONE;
                break;

            default:
                break;
        }
        return true;
    }

    private int startDrag(View v, float dx, float dy) {
        // Ties count as vertical; with a duration of 0 or less, such as VideoView's -1 before it
        // is prepared, a horizontal drag is ignored.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (videoView.getDuration() <= 0) {
                return MODE_IGNORE;
            }
            seekStartPosition = playbackControl.getCurrentPosition();
            seekPosition = seekStartPosition;
            return MODE_SEEK;
        }
        return downX < v.getWidth() / 2f ? MODE_BRIGHTNESS : MODE_VOLUME;
    }

    /**
     * 播放器布局中的VoiceLightWidget，从VideoView所在的视图树中查找
     */
    private VoiceLightWidget findVoiceLightWidget() {
        // Only a found widget is cached; while none is found, each move searches the tree again.
        if (voiceLightWidget == null) {
            voiceLightWidget = findIn(videoView.getRootView());
        }
        return voiceLightWidget;
    }

    /**
     * Depth-first search in child order that returns the first VoiceLightWidget met, or null if
     * there is none.
     */
    private static VoiceLightWidget findIn(View view) {
        if (view instanceof VoiceLightWidget) {
            return (VoiceLightWidget) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                VoiceLightWidget widget = findIn(group.getChildAt(i));
                if (widget != null) {
                    return widget;
                }
            }
        }
        return null;
    }
}
