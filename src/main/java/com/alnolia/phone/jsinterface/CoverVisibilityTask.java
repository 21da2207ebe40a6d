/*
 * When run, hides the bridge's cover ImageView with GONE if visible is 0, and shows it for any
 * other value.
 */
package com.alnolia.phone.jsinterface;

import android.view.View;

class CoverVisibilityTask implements Runnable {
    int visible;
    MediaPlayerBridge bridge;

    @Override
    public void run() {
        if (visible == 0) {
            bridge.coverImage.setVisibility(View.GONE);
        } else {
            bridge.coverImage.setVisibility(View.VISIBLE);
        }
    }
}
