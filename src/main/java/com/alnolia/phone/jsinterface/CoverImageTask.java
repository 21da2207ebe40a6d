/*
 * When run, hands imageUrl and the bridge's cover ImageView to the shared ImageLoader's
 * displayImage.
 */
package com.alnolia.phone.jsinterface;

import com.alnolia.phone.image.ImageLoader;

class CoverImageTask implements Runnable {
    String imageUrl;
    MediaPlayerBridge bridge;

    @Override
    public void run() {
        ImageLoader.getInstance().displayImage(imageUrl, bridge.coverImage);
    }
}
