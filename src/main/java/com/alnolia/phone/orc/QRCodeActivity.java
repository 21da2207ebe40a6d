/*
 * Full-screen barcode scanner that reads an optional web-view id, callback name and hint texts
 * from its starting intent. It shows the camera preview on a SurfaceView and leaves decoding to a
 * CaptureActivityHandler, which calls back into handleDecode. Set-up runs from onResume, delayed
 * 300 ms on API 11 and later, and onPause quits the handler and closes the camera, so each resume
 * builds a new capture handler. A non-empty result goes with the id and callback to MainActivity's
 * handler, is reported to stats and analytics, and the screen closes. An empty result shows a
 * retry dialog instead.
 */
package com.alnolia.phone.orc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.alnolia.kkp.R;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.app.KankanBaseStartupActivity;
import com.alnolia.phone.stats.EventParams;
import com.alnolia.phone.stats.StatsReporter;
import com.alnolia.phone.orc.camera.CameraManager;
import com.alnolia.phone.orc.decode.CameraErrorListener;
import com.alnolia.phone.orc.decode.CaptureActivityHandler;
import com.alnolia.phone.orc.decode.ScanSession;
import com.alnolia.phone.orc.view.ViewfinderView;
import com.alnolia.phone.util.CommonUtils;
import com.alnolia.phone.util.SettingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Vector;

public class QRCodeActivity extends KankanBaseStartupActivity implements SurfaceHolder.Callback {

    private final String tag = "QuickResposeCode";

    private ViewfinderView viewfinderView;

    /**
     * True between surfaceCreated and surfaceDestroyed; initScanner uses it to decide whether to
     * open the camera now or wait for the surface callback.
     */
    private boolean hasSurface;

    private MediaPlayer beepPlayer;
    /**
     * Reset on each initScanner run: false when the ringer mode is silent or vibrate.
     */
    private boolean playBeep;
    private boolean vibrate;

    /**
     * Set to null on each initScanner run and passed as-is to the CaptureActivityHandler
     * constructor.
     */
    private Vector<BarcodeFormat> decodeFormats;

    private String characterSet;

    private Toolbar toolbar;

    /**
     * Returned unchanged with the scan result; webViewId defaults to -1 when the intent has no
     * such extra.
     */
    private String callback;

    private int webViewId;

    /**
     * Created in initCamera and nulled in onPause, so it is null before the camera opens;
     * getHandler callers and restartPreview must allow for that.
     */
    private CaptureActivityHandler captureHandler;

    /**
     * If majorHint is empty, both hints fall back to string resources, so a subHint given alone is
     * not shown.
     */
    private String majorHint;
    private String subHint;

    private SettingDialog dialog;

    private ScanSession scanSession;

    // runs the scanner's set-up a little after onResume; onPause drops it when it has not run yet
    private final Handler resumeHandler = new Handler();

    /**
     * Rewinds the beep after it finishes so the next start() plays it from the beginning.
     */
    private final MediaPlayer.OnCompletionListener onBeepCompletion = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer player) {
            player.seekTo(0);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.capture_orc);
        initToolbar();
        // Initialised here, before initCamera and onPause call CameraManager.get().
        CameraManager.init(getApplication());
        readIntent();
        hasSurface = false;
        scanSession = new ScanSession(this);
    }

    private void readIntent() {
        Intent intent = getIntent();
        webViewId = intent.getIntExtra("webViewId", -1);
        callback = intent.getStringExtra("callback");
        majorHint = intent.getStringExtra("majorHint");
        subHint = intent.getStringExtra("subHint");
    }

    public void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.id_toolbar);
        toolbar.setTitle("");
        setupToolbar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back_main);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before API 11 the scanner is set up at once; later versions wait 300 ms, and a pause
        // inside that window cancels the set-up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            initScanner();
        } else {
            resumeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initScanner();
                }
            }, 300l);
        }
    }

    private void initScanner() {
        // Looked up here rather than in onCreate, so getViewfinderView returns null until the
        // first initScanner run.
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        if (!TextUtils.isEmpty(majorHint)) {
            viewfinderView.setHints(majorHint, subHint);
        } else {
            viewfinderView.setHints(getString(R.string.qr_code_scan_major_hint),
                    getString(R.string.qr_code_scan_sub_hint));
        }
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // On API 11 and later the camera is also opened straight away, whatever hasSurface says;
        // initCamera's null check keeps a single capture handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            initCamera(surfaceHolder);
        }

        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // Builds the player only once; later resumes reuse it.
        initBeep();
        vibrate = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumeHandler.removeCallbacksAndMessages(null);
        // The handler is quit and nulled so the next initCamera builds a fresh one; the camera is
        // closed whether or not a handler existed.
        if (captureHandler != null) {
            captureHandler.removeCallbacksAndMessages(null);
            captureHandler.quit();
            captureHandler = null;
        }
        CameraManager.get().closeCamera();
    }

    @Override
    public void onDestroy() {
        scanSession.shutdown();
        if (beepPlayer != null) {
            beepPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Beep and vibration come before the text check, so they also fire for an empty result.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        scanSession.onActivity();
        playBeepAndVibrate();
        String result = rawResult.getText();
        if (TextUtils.isEmpty(result)) {
            showScanFailDialog();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("result", result);
            bundle.putInt("webViewId", webViewId);
            bundle.putString("callback", callback);
            // The message carries the result together with the webViewId and callback read from
            // the starting intent.
            Message message = MainActivity.getInstance().getHandler().obtainMessage();
            // scan result message for MainActivity
            message.what = 3;
            message.setData(bundle);
            MainActivity.getInstance().getHandler().sendMessage(message);

            StatsReporter.getInstance().reportScanResult(result);
            MobclickAgent.onEvent(this, "app_scan_qr_code", new EventParams.EventParamsBuilder()
                    .put("app_version", CommonUtils.getVersionName())
                    .put("app_channel", CommonUtils.getChannel(MainActivity.getInstance()))
                    .put("scan_content", result)
                    .build());

            // The scanner closes only after the result message has been sent.
            finish();
        }

    }

    private void showScanFailDialog() {
        // Built once and reused; the positive button restarts the preview after 500 ms, and any
        // other button finishes the activity.
        if (dialog == null) {
            SettingDialog.SettingDialogBuilder builder = new SettingDialog.SettingDialogBuilder(this);

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        restartPreview(500l);
                    } else {
                        finish();
                    }
                }
            };

            builder.setTitle(R.string.qr_code_scan_fail_tip_title)
                    .setMessage(R.string.qr_code_scan_fail_tip_message)
                    .setPositiveButton(R.string.qr_code_scan_fail_positive_button, clickListener)
                    .setNegativeButton(R.string.qr_code_scan_fail_negative_button, clickListener);
            dialog = builder.create();
        }

        dialog.show();
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        // Any exception from opening the camera or building the handler ends in the same error
        // dialog.
        try {
            CameraManager.get().openCamera(surfaceHolder);
            // Only the first successful open creates a handler; later calls reuse it until onPause
            // clears it.
            if (captureHandler == null) {
                captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
            }
        } catch (IOException ioe) {
            showCameraError();
        } catch (RuntimeException e) {
            showCameraError();
        } catch (Exception e) {
            showCameraError();
        }
    }

    /**
     * Both the OK button and cancelling the dialog go to a CameraErrorListener.
     */
    private void showCameraError() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("无法打开相机");
        dialog.setMessage("请开放相机权限：设置-应用程序-示例视频-相机权限(打开)");
        dialog.setPositiveButton("确定", new CameraErrorListener(this));
        dialog.setOnCancelListener(new CameraErrorListener(this));
        dialog.show();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guarded so a repeated surfaceCreated does not open the camera a second time.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return captureHandler;
    }

    public void drawViewfinder() {
        viewfinderView.clearResultBitmap();
    }

    private void initBeep() {
        // Built only when the beep is wanted and no player exists yet; on IOException the player
        // is released and left null, so playBeepAndVibrate stays silent.
        if (playBeep && beepPlayer == null) {
            // the beep plays on the music stream
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(onBeepCompletion);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
                file.close();
                beepPlayer.setVolume(0.5f, 0.5f);
                beepPlayer.prepare();
            } catch (IOException e) {
                beepPlayer.release();
                beepPlayer = null;
            }
        }
    }

    private void playBeepAndVibrate() {
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        // Vibrates for 200 ms.
        if (vibrate) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
        }
    }

    /**
     * With no capture handler, for example after onPause, only the viewfinder is shown and no
     * restart message is sent.
     */
    public void restartPreview(long delay) {
        if (captureHandler != null) {
            captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delay);
        }

        showViewfinder();
    }

    private void showViewfinder() {
        viewfinderView.setVisibility(View.VISIBLE);
    }
}
