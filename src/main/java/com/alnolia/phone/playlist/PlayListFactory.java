/*
 * Builds the play list from the episode list and the saved positions held by EpisodeRepository.
 * Only the episodes mode is supported; any other mode, or no episodes, gives null.
 */
package com.alnolia.phone.playlist;

import android.content.Intent;

import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.episode.EpisodeRepository;
import com.alnolia.phone.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据Intent中的PLAY_MODE生成播放列表
 */
public class PlayListFactory {
    private static final String TAG = "PlayListFactory";

    public static final int PLAY_MODE_EPISODES = 0; // 播放EpisodeRepository中的剧集

    /**
     * @return 播放列表；模式不支持或没有剧集时返回null
     */
    public static ExtendedPlayList create(Intent intent) {
        // A missing extra counts as PLAY_MODE_EPISODES, so an intent without it still plays
        // episodes.
        int playMode = intent.getIntExtra("PLAY_MODE", PLAY_MODE_EPISODES);
        if (playMode != PLAY_MODE_EPISODES) {
            Logger.warn(TAG, "unsupported play mode:" + playMode);
            return null;
        }
        EpisodeList episodeList = EpisodeRepository.getEpisodeList();
        if (episodeList == null || episodeList.episodes == null || episodeList.episodes.length == 0) {
            Logger.warn(TAG, "no episodes to play");
            return null;
        }
        // Only the starting episode gets the saved part index. For example, with episodeIndex 2
        // and a saved part 1, item 2 starts at part 1 and every other non-null item starts at part
        // 0.
        int episodeIndex = EpisodeRepository.getEpisodeIndex();
        List<PlayItem> items = new ArrayList<PlayItem>();
        for (int i = 0; i < episodeList.episodes.length; i++) {
            Episode episode = episodeList.episodes[i];
            // 空剧集保留为空项，播放列表的位置与剧集序号一致；起始剧集从保存的分段开始
            items.add(episode == null ? null
                    : new PlayItem(episode, i == episodeIndex ? EpisodeRepository.getPartIndex() : 0));
        }
        return new ExtendedPlayList(items, episodeIndex);
    }
}
