/*
 * Runs the scan loop between the camera, a background decode thread and QRCodeActivity. Each frame
 * is requested for the decode thread's handler; decode crops it to the scan box, runs zxing and
 * posts DECODE_SUCCEEDED or DECODE_FAILED back to this handler. This handler then either hands the
 * result to the activity or requests the next frame. After a success nothing more is decoded until
 * an R.id.restart_preview message arrives, and quit must be called to stop the preview and end the
 * decode thread.
 */
package com.alnolia.phone.orc.decode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alnolia.kkp.R;
import com.alnolia.phone.log.Logger;
import com.alnolia.phone.orc.QRCodeActivity;
import com.alnolia.phone.orc.camera.CameraManager;
import com.alnolia.phone.orc.view.ResultPointForwarder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 扫码页的消息处理：开预览，把预览帧交给解码线程，解出的结果交给 QRCodeActivity，解不出就取下一帧。
 */
public final class CaptureActivityHandler extends Handler {

    private static final String TAG = "CaptureActivityHandler";

    // messages of this handler and of the decode thread
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    private static final int QUIT = 4;

    /**
     * PREVIEW means a frame is awaited or being decoded, SUCCESS that a result was delivered and
     * scanning is paused, DONE that quit was called.
     */
    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final QRCodeActivity activity;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader reader;
    private State state;

    public CaptureActivityHandler(QRCodeActivity activity, Vector<BarcodeFormat> decodeFormats,
                                  String characterSet) {
        this.activity = activity;

        // Format and charset hints are added only when given, so with no formats the reader falls
        // back to its default set.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // Candidate points found while decoding are forwarded to the viewfinder view.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
                new ResultPointForwarder(activity.getViewfinderView()));
        reader = new MultiFormatReader();
        reader.setHints(hints);

        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        // Built on the new thread's looper, so decode runs off this handler's thread.
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == QUIT) {
                    Looper.myLooper().quit();
                }
            }
        };

        // Starts in SUCCESS because restartPreviewAndDecode acts only in that state; this lets the
        // first frame request go through.
        state = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == DECODE_SUCCEEDED) {
            // Back to SUCCESS so a later restart_preview message can resume scanning.
            state = State.SUCCESS;
            activity.handleDecode((Result) message.obj, (Bitmap) message.getData().getParcelable("barcode_bitmap"));
        } else if (message.what == DECODE_FAILED) {
            // nothing found: decode the next frame
            state = State.PREVIEW;
            // Keeps the loop going: each failed frame immediately asks for one more.
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    public void quit() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        // The decode looper quits on its own thread; join waits up to 500 ms for it to end.
        Message.obtain(decodeHandler, QUIT).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Results posted before the decode thread stopped are discarded so none reach the activity
        // after quit.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
            activity.drawViewfinder();
        }
    }

    // on the decode thread
    private void decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Reset in finally so reader state from this frame never carries into the next.
            reader.reset();
        }

        if (result != null) {
            Logger.debug(TAG, "found " + result.getBarcodeFormat() + ": " + result.getText());
            Message message = Message.obtain(this, DECODE_SUCCEEDED, result);
            // A thumbnail of the cropped luminance area goes with the result under the key
            // barcode_bitmap, which handleMessage reads back.
            Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            message.getData().putParcelable("barcode_bitmap", barcode);
            message.sendToTarget();
        } else {
            Message.obtain(this, DECODE_FAILED).sendToTarget();
        }
    }
}
