/*
 * Formats the sub-episode JSON URL from two ids. Locale.US keeps the %d digits ASCII whatever the
 * device locale is.
 */
package com.alnolia.phone.data;

/**
 * 影片的分集信息
 */
public class MovieSubEpisodeInfo {
    private static final String URL_TEMPLATE = "http://pad.video.example/android/subepisode/%d/%d.json";

    public static String getRequestUrlFromId(int productId, int channelId) {
        return String.format(java.util.Locale.US, URL_TEMPLATE, productId, channelId);
    }
}
