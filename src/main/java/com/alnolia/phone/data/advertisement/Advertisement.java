package com.alnolia.phone.data.advertisement;

/**
 * 广告信息
 */
public class Advertisement {
}
