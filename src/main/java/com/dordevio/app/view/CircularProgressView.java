/*
 * Draws a thin progress ring: setProgress stores the value and invalidates, and onDraw paints the
 * full track and then the arc over it, inside the padded bounds.
 */
package com.dordevio.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring: a grey track with an arc from the top, clockwise, for the progress (0..100).
 */
public class CircularProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float strokeWidth;
    private int progress;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = 2 * context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.parseColor("#E5E5E5"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#1E88E5"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke straddles the oval's edge, so the oval is inset by half the stroke: at
        // density 2 the stroke is 4 px and the inset 2 px, which keeps the ring from being
        // clipped.
        float half = strokeWidth / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        // Starts at -90 degrees, the top. The float divisor keeps fractional sweeps, so 25 gives
        // 90 degrees and 33 gives 118.8.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, progressPaint);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
