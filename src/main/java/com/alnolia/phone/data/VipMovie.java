package com.alnolia.phone.data;

/**
 * VIP影片详情
 */
public class VipMovie {
}
