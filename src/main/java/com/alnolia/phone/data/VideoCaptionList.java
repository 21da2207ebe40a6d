package com.alnolia.phone.data;

/**
 * 字幕列表
 */
public class VideoCaptionList {
}
