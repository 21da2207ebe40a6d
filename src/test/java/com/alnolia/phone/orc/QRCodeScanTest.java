package com.alnolia.phone.orc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.jsinterface.ApplicationBridge;
import com.alnolia.phone.orc.camera.CameraManager;
import com.alnolia.phone.testing.AppTests;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** App.ScanQRCode: QRCodeActivity decodes camera frames and hands the text to the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeScanTest {

    /** A camera that cannot be opened: Android's Camera.open throws when another app holds it or it is not allowed. */
    @Implements(Camera.class)
    public static class ShadowBrokenCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private MainActivity main;

    /** The page calls App.ScanQRCode: the scanner it opens, once onResume's delayed set-up has run. */
    private QRCodeActivity scan() {
        main = AppTests.startMain();
        // a fresh process: no camera manager (and camera) left from an earlier test
        ReflectionHelpers.setStaticField(CameraManager.class, "cameraManager", null);
        // the ringer is on normal: the host plays the beep (raw/beep.wav, under a second)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ApplicationBridge app = AppTests.bridge(main.getMainWebView(), "App");
        app.CallAndroid("ScanQRCode", "{\"webViewId\":1,\"callback\":\"onScan\"}");
        Intent intent = shadowOf(main).getNextStartedActivity();
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
        AppTests.idleFor(300);
        return activity;
    }

    /**
     * An NV21 frame of the shadow camera's 640x480 preview: Y plane white with the code (if any) drawn
     * black in the middle, where the scan box maps to in the preview; U and V 128.
     */
    private static byte[] frame(String text) throws Exception {
        int w = 640, h = 480, side = 240;
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, 0, w * h, (byte) 255);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        nv21[((h - side) / 2 + y) * w + (w - side) / 2 + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    @Test
    public void aFrameWithoutACodeKeepsScanningAndOneWithACodeReachesThePageCallback() throws Exception {
        QRCodeActivity activity = scan();
        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(CameraManager.get(), "camera"));
        assertTrue(camera.isPreviewing());
        camera.invokePreviewCallback(frame(null));
        final byte[] code = frame("http://m.webapp.example/tv/login?k=42");
        // the blank frame is decoded off the main thread; the next frame is taken only when it asks again
        AppTests.waitFor(() -> {
            camera.invokePreviewCallback(code);
            return "javascript:onScan(\"http:\\/\\/m.webapp.example\\/tv\\/login?k=42\")"
                    .equals(AppTests.lastUrl(main.getMainWebView()));
        });
        assertTrue(activity.isFinishing());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "beepPlayer")).isPlaying());
    }

    @Test
    public void leavingRightAfterResumingOpensNoCameraAndComingBackOpensIt() {
        AppTests.resetSingletons();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ActivityController<QRCodeActivity> controller =
                Robolectric.buildActivity(QRCodeActivity.class).setup().pause().stop();
        AppTests.idleFor(300);
        assertNull(ReflectionHelpers.getField(CameraManager.get(), "camera"));
        controller.restart().resume();
        AppTests.idleFor(300);
        assertNotNull(ReflectionHelpers.getField(CameraManager.get(), "camera"));
    }

    @Test
    @Config(shadows = ShadowBrokenCamera.class)
    public void aCameraThatCannotOpenShowsTheErrorDialogWhoseButtonClosesTheScanner() {
        QRCodeActivity activity = scan();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("无法打开相机", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTests.idle();
        assertTrue(activity.isFinishing());
    }
}
