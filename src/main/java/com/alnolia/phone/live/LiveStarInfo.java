/*
 * Holds one live broadcast as plain public fields: its state, title, start time text and
 * description, plus two lists that each pair a URL with a quality or width kept as a string.
 */
package com.alnolia.phone.live;

import java.util.List;

/**
 * 直播信息。status：0 即将开始，1 直播中，2 已结束；startTime格式为 yyyy/MM/dd HH:mm:ss
 */
public class LiveStarInfo {
    public int status;
    public String title;
    public String startTime;
    public String description;
    public List<Stream> streams;// 直播流，profile为清晰度（320、480、720）
    public List<Url> urls;// 直播地址，width为宽度（320、480、720）

    public static class Stream {
        public String url;
        public String profile;
    }

    public static class Url {
        public String url;
        public String width;
    }
}
