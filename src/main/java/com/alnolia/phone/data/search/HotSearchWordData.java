package com.alnolia.phone.data.search;

/**
 * 热门搜索词
 */
public class HotSearchWordData {
}
