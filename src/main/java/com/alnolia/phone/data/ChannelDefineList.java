package com.alnolia.phone.data;

/**
 * 频道定义列表
 */
public class ChannelDefineList {
}
