/*
 * Receives RepeatTimer callbacks: onTick per tick, onFinish when a finite count ends.
 */
package com.alnolia.phone.util;

public interface TimerListener {

    public void onTick(RepeatTimer timer);

    public void onFinish(RepeatTimer timer);
}
