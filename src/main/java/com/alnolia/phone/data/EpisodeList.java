/*
 * A fixed-size episode array sized by the constructor and filled slot by slot through addEpisode.
 * Unfilled slots remain null.
 */
package com.alnolia.phone.data;

/**
 * 剧集列表，由Gson从页面或服务器的JSON读出
 */
public class EpisodeList {
    public Episode[] episodes;

    public EpisodeList(int episodes) {
        this.episodes = new Episode[episodes];
    }

    public void addEpisode(Episode episode, int index) {
        episodes[index] = episode;
    }
}
