/*
 * A wrapper whose data holds the recommended movie items.
 */
package com.alnolia.phone.data;

/**
 * 相关推荐
 */
public class RecommendResponse {
    public RecommendInfo data;
}
