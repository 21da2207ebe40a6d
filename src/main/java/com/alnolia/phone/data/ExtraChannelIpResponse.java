/*
 * A single-field response holder; callers compare canShow with 1.
 */
package com.alnolia.phone.data;

/**
 * 按IP判断是否显示额外频道，canShow为1时显示
 */
public class ExtraChannelIpResponse {
    public int canShow;
}
