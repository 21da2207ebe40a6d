/*
 * displayImage starts a new thread per call, downloads and decodes the bitmap there with
 * loadBitmap, and then hands it to the application's runOnUiThread, so the ImageView is only
 * touched on the main thread. Nothing is cached or cancelled. Repeated calls fetch again, and a
 * view given two URLs shows whichever download finishes last.
 */
package com.alnolia.phone.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.alnolia.phone.app.KankanPlayerApplication;
import com.alnolia.phone.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片加载：在后台线程下载图片，在主线程显示到ImageView
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";

    private static ImageLoader instance;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void displayImage(final String url, final ImageView imageView) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(url);
                // A failed download or undecodable data leaves the view unchanged.
                if (bitmap != null) {
                    KankanPlayerApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 下载并解码图片，失败时返回null
     */
    private Bitmap loadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // HttpURLConnection throws an IOException here for error statuses, which ends in the
            // catch below.
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data that is not an image, which displayImage
                // treats like a failure.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Errors are logged with the URL and the method returns null, so the caller never sees
            // an exception.
            Logger.error(TAG, "load image failed:" + url + "," + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
