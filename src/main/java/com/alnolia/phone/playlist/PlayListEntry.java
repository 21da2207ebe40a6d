/*
 * Common view of a play list item: the title to show for it.
 */
package com.alnolia.phone.playlist;

/**
 * 播放列表中的一项
 */
public interface PlayListEntry {
    String getDisplayTitle();
}
