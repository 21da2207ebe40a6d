/*
 * Keeps a list of play items and a cursor into it. next and previous move the cursor first and
 * then read, so hasNext and hasPrevious must be checked to stay in range.
 */
package com.alnolia.phone.playlist;

import java.util.List;

/**
 * 播放列表，记录当前播放的一项；列表中可有空项（对应剧集为空）
 */
public class ExtendedPlayList {
    private final List<PlayItem> items;
    private int currentIndex;

    public ExtendedPlayList(List<PlayItem> items, int currentIndex) {
        this.items = items;
        this.currentIndex = currentIndex;
    }

    public PlayItem getCurrentItem() {
        // An out-of-range index gives null, as does a null item in the list, so null alone does
        // not tell which.
        if (currentIndex < 0 || currentIndex >= items.size()) {
            return null;
        }
        return items.get(currentIndex);
    }

    public boolean hasNext() {
        return currentIndex + 1 < items.size();
    }

    public PlayListEntry next() {
        // Moved even past the end: calling next at the last item returns null and leaves
        // currentIndex out of range.
        currentIndex++;
        return getCurrentItem();
    }

    public boolean hasPrevious() {
        return currentIndex > 0;
    }

    public PlayListEntry previous() {
        currentIndex--;
        return getCurrentItem();
    }
}
