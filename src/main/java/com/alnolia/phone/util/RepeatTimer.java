/*
 * Runs a listener on a fixed-delay schedule: a single-thread scheduled executor posts a message to
 * TickHandler, which calls tick on the thread of the Looper the handler was created with, so the
 * timer must be built on a Looper thread. A repeatCount of 0 repeats until stop or release;
 * otherwise the timer stops itself after that many ticks and calls onFinish. After release the
 * executor is null, so start must not be called again.
 */
package com.alnolia.phone.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RepeatTimer {

    private boolean running;
    private ScheduledExecutorService executor;

    private TimerListener listener;
    private int delayMillis;
    private int repeatCount;
    private int currentCount;

    private final TickHandler handler = new TickHandler(this);
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(1);
        }
    };

    public RepeatTimer(TimerListener listener, int delayMillis) {
        init(listener, delayMillis, 0);
    }

    public RepeatTimer(TimerListener listener, int delayMillis, int repeatCount) {
        init(listener, delayMillis, repeatCount);
    }

    public void start() {
        // Does nothing while running or once a finite count is used up, so a finished timer needs
        // reset before it can start again; the first tick comes one full delay after start.
        if (!running && (repeatCount == 0 || currentCount < repeatCount)) {
            executor.scheduleWithFixedDelay(tickTask, delayMillis, delayMillis, TimeUnit.MILLISECONDS);
            running = true;
        }
    }

    public void stop() {
        if (running) {
            // Clearing queued messages keeps ticks already posted from reaching the listener after
            // stop; a shut-down executor cannot be rescheduled, so a fresh one is created for the
            // next start.
            handler.removeCallbacksAndMessages(null);
            executor.shutdownNow();
            executor = Executors.newScheduledThreadPool(1);
            running = false;
        }
    }

    /**
     * Stops and zeroes the count so a timer that reached repeatCount can be started again.
     */
    public void reset() {
        stop();
        currentCount = 0;
    }

    /**
     * Unlike stop it leaves no executor behind, so this is a final teardown.
     */
    public void release() {
        if (executor != null) {
            handler.removeCallbacksAndMessages(null);
            executor.shutdownNow();
            executor = null;
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        String hashCode = String.valueOf(hashCode());

        builder.append("[");
        builder.append(getClass().getSimpleName());
        builder.append("@").append(hashCode);
        builder.append(" ");
        builder.append("delay=").append(delayMillis);
        builder.append(" ");
        builder.append("currentCount=").append(currentCount);
        builder.append(" ");
        builder.append("repeatCount=").append(repeatCount);
        builder.append("]");

        return builder.toString();
    }

    private void init(TimerListener listener, int delayMillis, int repeatCount) {
        this.listener = listener;
        this.delayMillis = delayMillis;
        this.repeatCount = repeatCount;
        this.currentCount = 0;
        this.running = false;
        this.executor = Executors.newScheduledThreadPool(1);
    }

    /**
     * Counts only for finite timers, and onTick already sees the new count; e.g. with repeatCount
     * 3 the third tick sets the count to 3, calls onTick, then stops and calls onFinish, so the
     * listener may reset and start from onFinish.
     */
    private void tick() {
        if (repeatCount != 0) {
            currentCount ++;
        }

        listener.onTick(this);

        if (repeatCount != 0 && currentCount == repeatCount) {
            stop();
            listener.onFinish(this);
        }
    }

    static class TickHandler extends Handler {

        /**
         * Held weakly so queued messages do not keep the timer reachable.
         */
        private final WeakReference<RepeatTimer> owner;

        public TickHandler(RepeatTimer owner) {
            this.owner = new WeakReference<RepeatTimer> (owner);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                owner.get().tick();
            } else {
                super.handleMessage(message);
            }
        }
    }
}
