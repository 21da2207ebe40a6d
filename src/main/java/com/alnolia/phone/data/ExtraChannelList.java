package com.alnolia.phone.data;

/**
 * 额外频道列表
 */
public class ExtraChannelList {
}
