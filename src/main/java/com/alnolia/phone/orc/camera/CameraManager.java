/*
 * Owns the one camera used for scanning and the geometry that links the screen to its preview
 * frames. init must run before get returns anything. openCamera then opens the camera and records
 * the screen and preview sizes that both scan-box methods need, so startPreview,
 * requestPreviewFrame and buildLuminanceSource only work after it. Frames are handed out one at a
 * time: each requestPreviewFrame delivers at most one frame to the given handler, and a new
 * request is needed for the next.
 */
package com.alnolia.phone.orc.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.alnolia.phone.log.Logger;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * 扫码用的相机：打开/关闭相机、预览、取预览帧，以及扫描框（屏幕坐标和预览帧坐标）。
 */
public final class CameraManager {

    private static final String TAG = "CameraManager";

    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private Point screenResolution;
    private Point previewResolution;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private boolean previewing;

    // the handler and message that get the next preview frame
    private Handler previewHandler;
    private int previewMessage;

    /**
     * One-shot callback: it posts the frame with the preview size and then clears the handler, so
     * a frame arriving without a fresh request is dropped.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (previewHandler != null && previewResolution != null) {
                previewHandler.obtainMessage(previewMessage, previewResolution.x, previewResolution.y, data)
                        .sendToTarget();
                previewHandler = null;
            }
        }
    };

    /**
     * Only the first call creates the instance; later calls keep the first context.
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
    }

    public void openCamera(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open() opens the first back-facing camera and returns null when the device
            // has none, hence the check below.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous picture focus is used only when the camera lists it; otherwise the camera
            // keeps its default focus mode.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // The preview size is read back after the focus change and is the camera's current
            // size, not one chosen here.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewResolution = new Point(size.width, size.height);
            // the camera sees the picture in landscape: turn it for a portrait screen
            if (screenResolution.x < screenResolution.y) {
                camera.setDisplayOrientation(90);
            }
            // Cleared so the preview-space scan box is recomputed for this camera's preview size;
            // the screen-space box stays cached from its first computation.
            framingRectInPreview = null;
            Logger.debug(TAG, "screen " + screenResolution + ", preview " + previewResolution);
        }
    }

    public void closeCamera() {
        if (camera != null) {
            // Stopping the preview first also drops any pending frame request before the camera is
            // released.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        // The previewing flag makes a repeated start, or a stop without a start, do nothing.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewHandler = null;
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to handler as message what, arg1 width, arg2 height, obj the NV21 data.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        // Ignored when the camera is closed or not previewing, in which case the handler never
        // gets a message.
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = what;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * The scan box on the screen: a centred square, 5/8 of the screen's shorter side.
     */
    public Rect getFramingRect() {
        if (framingRect == null) {
            if (screenResolution == null) {
                return null;
            }
            // Example: on a 1080x1920 screen side is 1080*5/8 = 675, left (1080-675)/2 = 202 and
            // top (1920-675)/2 = 622, giving Rect(202, 622, 877, 1297).
            int side = Math.min(screenResolution.x, screenResolution.y) * 5 / 8;
            int left = (screenResolution.x - side) / 2;
            int top = (screenResolution.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * The scan box in preview frame coordinates.
     */
    private Rect getFramingRectInPreview() {
        // Needs openCamera to have set both resolutions first.
        if (framingRectInPreview == null) {
            Rect frame = getFramingRect();
            int sw = screenResolution.x;
            int sh = screenResolution.y;
            int pw = previewResolution.x;
            int ph = previewResolution.y;
            // Example: with that 1080x1920 box and a 1920x1080 preview, the portrait branch gives
            // Rect(622, 203, 1297, 878).
            if (sw < sh) {
                // turned 90 degrees: the frame's x runs down the screen, its y from right to left
                framingRectInPreview = new Rect(frame.top * pw / sh, (sw - frame.right) * ph / sw,
                        frame.bottom * pw / sh, (sw - frame.left) * ph / sw);
            } else {
                framingRectInPreview = new Rect(frame.left * pw / sw, frame.top * ph / sh,
                        frame.right * pw / sw, frame.bottom * ph / sh);
            }
        }
        return framingRectInPreview;
    }

    /**
     * The part of an NV21 preview frame inside the scan box, for zxing.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        // Width and height must be the frame's own size as sent with it by requestPreviewFrame;
        // the crop is taken from the box in preview coordinates without horizontal mirroring.
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }
}
