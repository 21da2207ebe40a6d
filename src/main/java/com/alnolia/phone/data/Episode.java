/*
 * Nested arrays model an episode as parts and each part as one URL per quality. Constructors size
 * the arrays and the add methods fill slots by index.
 */
package com.alnolia.phone.data;

/**
 * 剧集：一集视频，由若干分段（Part）组成，每段有不同清晰度的播放地址。
 * 由Gson从页面或服务器的episodeList JSON读出，字段名即JSON键名。
 */
public class Episode {
    public String title; // 标题
    public Part[] parts; // 分段

    public Episode(int parts) {
        this.parts = new Part[parts];
    }

    /**
     * The index must be below the size given to the constructor, or an
     * ArrayIndexOutOfBoundsException is thrown. Slots never filled stay null.
     */
    public void addPart(Part part, int index) {
        parts[index] = part;
    }

    /**
     * 视频分段，urls为该段各清晰度的地址
     */
    public static class Part {
        public URL[] urls;

        public Part(int urls) {
            this.urls = new URL[urls];
        }

        public void addURL(URL url, int index) {
            urls[index] = url;
        }

        /**
         * 播放地址及其清晰度（profile，见KankanVideoQuality）
         */
        public static class URL {
            public String url;
            public int profile;
        }
    }
}
