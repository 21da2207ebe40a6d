/*
 * Draws the scanning overlay over a camera preview, with all geometry taken from the framing
 * rectangle that CameraManager returns. Outside that rectangle the view paints a dim mask; inside
 * it draws either the result bitmap or a scan icon, a pulsing scan line that moves down the frame,
 * and centred hint text. Candidate points arrive through addPossiblePoint, and onDraw swaps them
 * out under the view's own lock. The swapped batch is drawn large, and the batch before it is
 * drawn small and faded. The animation keeps itself going because onDraw requests its own redraws,
 * but nothing is drawn or scheduled while the framing rectangle is null.
 */
package com.alnolia.phone.orc.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.alnolia.kkp.R;
import com.alnolia.phone.orc.camera.CameraManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 */
public final class ViewfinderView extends View {

    /**
     * The scan line's alpha steps through this table one entry per frame, rising to full and
     * falling back, so the pulse repeats every eight frames.
     */
    private static final int[] LASER_ALPHA =
            {0, 64, 128, 192, 255, 192, 128, 64};

    private final Paint paint;
    private int maskColor;
    private int resultColor;
    private Bitmap resultBitmap;
    private final int frameColor;
    private final int pointColor;
    /**
     * Points reported since the last draw; both addPossiblePoint and the swap in onDraw lock on
     * this view, so an add never lands in a collection that is being swapped.
     */
    private Collection<ResultPoint> possiblePoints;
    /**
     * The batch drawn as large dots in the previous frame, which is redrawn small and half
     * transparent; it becomes null after a frame with no new points.
     */
    private Collection<ResultPoint> lastResultPoints;
    /**
     * Distance in pixels of the scan line's centre below the frame top, advanced by 5 each frame
     * and reset to 0 once it reaches the frame height.
     */
    private int scanLinePos = 0;
    private int alphaIndex = 0;
    /**
     * Converts the dp-based sizes used here (corner size, text size, hint margin) into pixels.
     */
    private static float density;//屏幕密度
    private int cornerSize;
    private Rect scanLineBounds;
    private Drawable scanLineDrawable;
    private GradientDrawable gradientDrawable;
    private String majorHint = "";
    private String subHint = "";
    private Bitmap scanIcon = null;

    /**
     * An empty string skips that hint line when drawing; no redraw is requested, so new text shows
     * on the next frame.
     */
    public void setHints(String majorHint, String subHint) {
        this.majorHint = majorHint;
        this.subHint = subHint;
    }

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default hint texts, which setHints can replace later.
        majorHint = context.getString(R.string.qr_code_scan_major_hint);
        subHint = context.getString(R.string.qr_code_scan_sub_hint);
        // Initialize these once for performance rather than calling them every time in onDraw().
        density = context.getResources().getDisplayMetrics().density;
        // 20 dp in pixels, for example 60 px at density 3.
        cornerSize = (int) (20 * density);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        frameColor = resources.getColor(R.color.viewfinder_frame);
        pointColor = resources.getColor(R.color.possible_result_points);
        scanLineBounds = new Rect();

        int startColor = getResources().getColor(R.color.lightgreen);
        int centerColor = getResources().getColor(R.color.green);
        int endColor = getResources().getColor(R.color.lightgreen);
        scanLineDrawable = getResources().getDrawable(R.drawable.zx_code_scan);
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{startColor, startColor, centerColor, endColor, endColor});
        alphaIndex = 0;
        // The initial list is only used until the first frame with points, after which onDraw
        // replaces it with a HashSet.
        possiblePoints = new ArrayList<>(5);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = CameraManager.get().getFramingRect();
        // With no framing rect the method returns before any postInvalidateDelayed, so drawing
        // resumes only when something else invalidates the view.
        if (frame == null) {
            return;
        }
        // The icon is decoded and scaled lazily because the frame size is only known here. It is
        // 10 px larger than the frame in each dimension and drawn 5 px up and left, so it
        // overhangs 5 px on every side; a later change in frame size does not rescale it.
        if (scanIcon == null) {
            scanIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_scan_qrcode);
            scanIcon = Bitmap.createScaledBitmap(scanIcon,
                    10 + frame.width(),
                    10 + frame.height(), false);
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four bands cover the area above the frame, the strips to its left and right, and the
        // area below it, leaving the frame itself unmasked.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);


        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(0xFF);
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
        } else {
            canvas.drawBitmap(scanIcon, frame.left - 5, frame.top - 5, paint);
            paint.setColor(getResources().getColor(R.color.green));
            // The alpha must be set after setColor, because setColor also replaces the paint's
            // alpha with the colour's own.
            paint.setAlpha(LASER_ALPHA[alphaIndex]);
            alphaIndex = (alphaIndex + 1) % LASER_ALPHA.length;
            // The scan line is a 12 px band centred at frame.top + scanLinePos. Near the bottom it
            // is clamped to the last 6 px: for a 300 px frame at position 296, 296 + 6 > 300, so
            // the band spans bottom - 6 to bottom. At position 0 the band starts 6 px above the
            // frame.
            if (scanLinePos < frame.bottom - frame.top) {
                if (frame.top + 6 + scanLinePos > frame.bottom) {
                    scanLineBounds.set(frame.left,
                            frame.bottom - 6,
                            frame.right,
                            frame.bottom);
                } else {
                    scanLineBounds.set(frame.left,
                            frame.top + scanLinePos - 6,
                            frame.right,
                            frame.top + 6 + scanLinePos);
                }
                scanLineDrawable.setBounds(scanLineBounds);
                scanLineDrawable.draw(canvas);
                scanLinePos += 5;
                // While the line travels, it is redrawn at once on every frame; on the frame where
                // it is reset, only the delayed redraw below brings the next frame.
                invalidate();
            } else {
                scanLinePos = 0;
            }
            // Redraws only the frame area after 100 ms, which restarts the animation after a reset
            // even when no immediate invalidate was made.
            postInvalidateDelayed(100,
                    frame.left,
                    frame.top,
                    frame.right,
                    frame.bottom);

            //Draw hint text
            float hintTextMarginTop = frame.bottom + 40 * density;
            paint.setColor(Color.WHITE);
            paint.setTextSize(13 * density);
            paint.setTypeface(Typeface.create("System", Typeface.BOLD));
            // Centres the text with x = half the view width minus half the text width; getWidth()
            // / 2 is integer division, so a 1081 px view gives 540.
            float textWidth = paint.measureText(majorHint);
            float textX = getWidth() / 2 - textWidth / 2;
            if (!TextUtils.isEmpty(majorHint)) {
                canvas.drawText(majorHint, textX, hintTextMarginTop, paint);
            }
            if (!TextUtils.isEmpty(subHint)) {
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textWidth = paint.measureText(subHint);
                // The second line's baseline moves down by one line height (descent minus top,
                // rounded up) plus 2 px.
                hintTextMarginTop += (int) Math.ceil(fontMetrics.descent - fontMetrics.top) + 2;
                textX = getWidth() / 2 - textWidth / 2;
                canvas.drawText(subHint, textX, hintTextMarginTop, paint);
            }

            // the decoder thread adds points while this draws and swaps them
            synchronized (this) {
                // The points are swapped under the lock: new reports go into a fresh set, and the
                // batch being drawn becomes lastResultPoints. Point coordinates are offset by the
                // frame's left and top.
                Collection<ResultPoint> currentPossible = possiblePoints;
                Collection<ResultPoint> currentLast = lastResultPoints;
                // With no new points the old batch is dropped, so faded points last exactly one
                // frame after the last report.
                if (currentPossible.isEmpty()) {
                    lastResultPoints = null;
                } else {
                    possiblePoints = new HashSet<ResultPoint>(5);
                    lastResultPoints = currentPossible;
                    paint.setAlpha(0xFF);
                    paint.setColor(pointColor);
                    for (ResultPoint point : currentPossible) {
                        canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0f, paint);
                    }
                }
                if (currentLast != null) {
                    // 0x7F is about half opacity, and the 3 px radius marks these points as older
                    // than the 6 px dots.
                    paint.setAlpha(0x7F);
                    paint.setColor(pointColor);
                    for (ResultPoint point : currentLast) {
                        canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 3.0f, paint);
                    }
                }
            }
        }
    }

    /**
     * Returns to scanning mode, with the mask colour, scan icon and animation, and requests a
     * redraw.
     */
    public void clearResultBitmap() {
        this.resultBitmap = null;
        invalidate();
    }

    /**
     * Locks on this view, as onDraw's swap does, so a point is never added to a collection while
     * it is being replaced.
     */
    public synchronized void addPossiblePoint(ResultPoint point) {
        possiblePoints.add(point);
    }

}
