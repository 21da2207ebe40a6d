/*
 * Wraps one episode of a play list and tracks which of its parts is playing. Callers step through
 * parts with hasNextPart and moveToNextPart, read the current part's stream address with
 * getOriginUrl, and reset to the first part with onPlaybackCompleted when the episode ends.
 */
package com.alnolia.phone.playlist;

import android.text.TextUtils;

import com.alnolia.phone.data.Episode;
import com.alnolia.phone.util.AppPreferences;

/**
 * 播放列表中的一集，记录当前播放的分段
 */
public class PlayItem implements PlayListEntry {
    private final Episode episode;
    /**
     * Can be moved past the last part, because moveToNextPart does not check it; getCurrentPart
     * then returns null instead of throwing.
     */
    private int partIndex;

    public PlayItem(Episode episode, int partIndex) {
        this.episode = episode;
        this.partIndex = partIndex;
    }

    @Override
    public String getDisplayTitle() {
        return episode.title;
    }

    public Episode.Part getCurrentPart() {
        if (episode.parts == null || partIndex < 0 || partIndex >= episode.parts.length) {
            return null;
        }
        return episode.parts[partIndex];
    }

    public boolean hasNextPart() {
        return episode.parts != null && partIndex + 1 < episode.parts.length;
    }

    public void moveToNextPart() {
        partIndex++;
    }

    /**
     * 当前分段在设定清晰度下的地址；没有该清晰度时，取最接近的清晰度（相同距离取较低的）
     */
    public String getOriginUrl() {
        Episode.Part part = getCurrentPart();
        if (part == null || part.urls == null) {
            return null;
        }
        int profile = AppPreferences.getInstance().getPlayProfile();
        Episode.Part.URL chosen = null;
        for (Episode.Part.URL url : part.urls) {
            if (url == null || TextUtils.isEmpty(url.url)) {
                continue;
            }
            if (chosen == null) {
                chosen = url;
            } else {
                // Example: with a saved profile of 2 and URLs at profiles 1 and 3, both are 1
                // away, so the lower one, 1, is kept. Entries that are null or have an empty url
                // are skipped.
                int distance = Math.abs(url.profile - profile);
                int chosenDistance = Math.abs(chosen.profile - profile);
                if (distance < chosenDistance || (distance == chosenDistance && url.profile < chosen.profile)) {
                    chosen = url;
                }
            }
        }
        // Null when the part has no usable URL at all.
        return chosen == null ? null : chosen.url;
    }

    /**
     * 整集播放完成，回到第一段，重播时从头开始
     */
    public void onPlaybackCompleted() {
        partIndex = 0;
    }
}
