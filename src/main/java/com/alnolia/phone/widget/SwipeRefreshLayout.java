/*
 * Extends the support-library layout with a tip text that follows the pull. dispatchTouchEvent
 * lets the parent handle each touch first, then measures the pull itself to choose between the
 * default tip and the trigger tip. setRefreshing and the wrapped refresh listener show the
 * refreshing tip. When a refresh ends, the complete tip shows until hideTipRunnable clears it.
 * showTip cancels any pending hide, and without a tip view nothing is shown.
 */
package com.alnolia.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Pull-to-refresh around the web views, built on the support library's SwipeRefreshLayout. A tip
 * TextView tells the user what is going on: the default tip while pulling, the trigger tip once a
 * release would refresh, the refreshing tip while refreshing and the complete tip when it ends.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public interface ChildScrollUpListener {
        boolean canChildScrollUp();
    }

    public interface RefreshListener {
        void onRefresh();
    }

    // 与支持库相同的拖动比例
    private static final float DRAG_RATE = .5f;
    // 完成提示显示时长
    private static final int COMPLETE_TIP_TIME = 1000;

    private TextView refreshTipTv;
    private String defaultTipString;
    private String refreshTipString;
    private String refreshingTipString;
    private String refreshCompleteTipString;

    private ChildScrollUpListener childScrollUpListener;

    /**
     * Pixels of damped pull needed before a release refreshes. It is kept in step with
     * setDistanceToTriggerSync, so the tip changes where the parent triggers.
     */
    private int distanceToTrigger;
    private int touchSlop;
    private float downY;
    private boolean pulling = false;

    private Runnable hideTipRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped while refreshing, so a late hide cannot remove the refreshing tip. Resetting
            // the text means the next pull starts with the default tip.
            if (refreshTipTv != null && !isRefreshing()) {
                refreshTipTv.setVisibility(View.GONE);
                refreshTipTv.setText(defaultTipString);
            }
        }
    };

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 支持库默认的触发距离 64dp
        distanceToTrigger = (int) (64 * getResources().getDisplayMetrics().density);
    }

    public void setRefreshTipTv(TextView tipTv) {
        this.refreshTipTv = tipTv;
    }

    public void setDefaultTipString(String tip) {
        this.defaultTipString = tip;
    }

    public void setRefreshTipString(String tip) {
        this.refreshTipString = tip;
    }

    public void setRefreshingTipString(String tip) {
        this.refreshingTipString = tip;
    }

    public void setRefreshCompleteTipString(String tip) {
        this.refreshCompleteTipString = tip;
    }

    public void setOnCanChildScrolUpListener(ChildScrollUpListener listener) {
        this.childScrollUpListener = listener;
    }

    public void setOnRefreshListener(final RefreshListener listener) {
        // The listener is wrapped so the refreshing tip appears when a pull starts a refresh;
        // registering through the parent's OnRefreshListener overload bypasses this.
        super.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                showTip(refreshingTipString);
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        });
    }

    @Override
    public void setDistanceToTriggerSync(int distance) {
        super.setDistanceToTriggerSync(distance);
        // Stored after the parent accepts it, so the tip threshold matches the parent's trigger
        // distance.
        distanceToTrigger = distance;
    }

    @Override
    public boolean canChildScrollUp() {
        if (childScrollUpListener != null) {
            // When set, the listener fully replaces the parent's test, both for the parent's
            // gesture and for starting a pull in dispatchTouchEvent.
            return childScrollUpListener.canChildScrollUp();
        }
        return super.canChildScrollUp();
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Read before super changes it, so the complete tip shows only when refreshing actually
        // stops, not on setRefreshing(false) while idle.
        boolean wasRefreshing = isRefreshing();
        super.setRefreshing(refreshing);
        if (refreshing) {
            showTip(refreshingTipString);
        } else if (wasRefreshing) {
            showTip(refreshCompleteTipString);
            // The hide runs after 1000 ms unless a later showTip cancels it first.
            postDelayed(hideTipRunnable, COMPLETE_TIP_TIME);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The parent handles the event first, so its own gesture handling is unchanged; the code
        // below only watches the event.
        boolean handled = super.dispatchTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // A pull counts only when it starts enabled, idle and with the child at its top; a
                // touch that begins while the child can scroll up shows no tips.
                pulling = isEnabled() && !isRefreshing() && !canChildScrollUp();
                break;

            case MotionEvent.ACTION_MOVE:
                if (pulling && !isRefreshing()) {
                    // Uses the same damping as the parent. For example, with a touch slop of 16
                    // px, a finger 200 px below downY gives (200 - 16) * 0.5 = 92 px, which is
                    // past a 64 px trigger at density 1, so the trigger tip shows.
                    float distance = (ev.getY() - downY - touchSlop) * DRAG_RATE;
                    if (distance > 0) {
                        showTip(distance > distanceToTrigger ? refreshTipString : defaultTipString);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (isRefreshing()) {
                        showTip(refreshingTipString);
                    } else {
                        // Released short of a refresh, so the tip is hidden at once instead of
                        // waiting.
                        hideTipRunnable.run();
                    }
                }
                break;

            default:
                break;
        }
        return handled;
    }

    private void showTip(String tip) {
        if (refreshTipTv != null) {
            // Cancelling a pending hide keeps an earlier complete-tip timer from clearing the
            // newly shown tip.
            removeCallbacks(hideTipRunnable);
            refreshTipTv.setText(tip);
            refreshTipTv.setVisibility(View.VISIBLE);
        }
    }
}
