/*
 * An array wrapper listing the VIP recommendations as items.
 */
package com.alnolia.phone.data;

/**
 * VIP相关推荐
 */
public class VipRecommendResponse {
    public VipRecommendInfo[] items;
}
