/*
 * A static holder shared across screens: saveEpisodes replaces all three values together and the
 * getters read them back. The list is kept by reference, with no synchronization.
 */
package com.alnolia.phone.episode;

import com.alnolia.phone.data.EpisodeList;

/**
 * 保存待播放的剧集列表，以及开始播放的剧集和分段位置，供PlayListFactory生成播放列表
 */
public class EpisodeRepository {
    /**
     * Null until the first saveEpisodes; both indexes start at 0.
     */
    private static EpisodeList episodeList;
    private static int episodeIndex;
    private static int partIndex;

    public static void saveEpisodes(EpisodeList list, int episode, int part) {
        episodeList = list;
        episodeIndex = episode;
        partIndex = part;
    }

    public static EpisodeList getEpisodeList() {
        return episodeList;
    }

    public static int getEpisodeIndex() {
        return episodeIndex;
    }

    public static int getPartIndex() {
        return partIndex;
    }
}
