/*
 * Holds the fields of one listed movie and builds its JSON and JS endpoint URLs from productId and
 * channelId. Every builder goes through getUrl, which inserts an optional short/ segment before
 * the kind.
 */
package com.alnolia.phone.data;

/**
 * 影片。productId为影片类型，channelId为影片id；
 * 详情、剧集、推荐、弹幕的地址为 http://pad.video.example/android/[short/]类别/productId/channelId.json
 */
public class Movie {
    private static final String HOST = "http://pad.video.example/android/";

    public int id;
    public String title;
    public String v_poster;// 竖版海报
    public double score;
    public int productId;
    public String label;
    public boolean isTrailer;// 是否预告片
    public int movie_type;

    /**
     * Example: kind episodes, productId 2, channelId 15 and shortVideo true give HOST +
     * "short/episodes/2/15". Callers append the extension.
     */
    private static String getUrl(String kind, int productId, int channelId, boolean shortVideo) {
        return HOST + (shortVideo ? "short/" : "") + kind + "/" + productId + "/" + channelId;
    }

    /**
     * movieId不为空时作为参数movieid附加
     */
    public static String getDetailUrlFromId(String movieId, int productId, int channelId,
            boolean shortVideo) {
        String url = getUrl("detail", productId, channelId, shortVideo) + ".json";
        // A null or an empty movieId yields the bare .json URL; otherwise movieId is appended
        // exactly as given, without URL encoding.
        return movieId == null || movieId.length() == 0 ? url : url + "?movieid=" + movieId;
    }

    public static String getEpisodesUrlFromId(int productId, int channelId, boolean shortVideo) {
        return getUrl("episodes", productId, channelId, shortVideo) + ".json";
    }

    public static String getMovieRecommendUrl(int productId, int channelId) {
        return getUrl("recommend", productId, channelId, false) + ".json";
    }

    /**
     * 从第point秒起的弹幕，返回 "danmuobj = {...};"
     */
    public static String getMovieDanmukuUrl(int productId, int channelId, int point) {
        // point becomes an extra path segment before .js, so point 60 gives
        // ".../danmuku/2/15/60.js". Recommend and danmuku URLs pass false and so never carry
        // short/.
        return getUrl("danmuku", productId, channelId, false) + "/" + point + ".js";
    }
}
