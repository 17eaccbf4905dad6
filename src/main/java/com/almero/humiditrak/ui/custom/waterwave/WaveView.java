/*
 * Draws a repeating ripple. Each onDraw grows a ring outward from the centre of the view by speed
 * pixels and paints it as a stroked circle plus a filled circle, with an optional fixed dot of
 * innerRadius on top. When the ring would pass the largest radius that fits, it is drawn once at
 * that size and then restarts from zero. startAnimation posts a task that invalidates the view and
 * reposts itself every 25 ms, and stopAnimation removes that task. onLayout must have run before
 * drawing so that the centre and the maximum radius are known.
 */
package com.almero.humiditrak.ui.custom.waterwave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {
    private Paint strokePaint;
    private Paint wavePaint;
    private Paint centerPaint;
    private float speed;
    public float strokeWidth;
    private float maxRadius;
    private float innerRadius;
    private float currentRadius;
    private float centerX;
    private float centerY;
    private int centerColor;
    private int strokeColor;
    private int waveColor;

    public WaveView(Context context) {
        super(context);
        initPaints();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        wavePaint.setStyle(Paint.Style.FILL);

        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setStyle(Paint.Style.FILL);

        // Starting values (speed 60, stroke 5, inner dot 10, all blue) apply until a caller passes
        // its own values to configure.
        configure(60, 5, 10, Color.BLUE, Color.BLUE, Color.BLUE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // getWidth() / 2 is integer division, so a 301 px wide view gives centerX 150; maxRadius
        // takes the smaller half so the ring fits, e.g. 300x200 gives 100.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        maxRadius = Math.min(centerX, centerY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean cleanup = false;

        // Trace with speed 60, maxRadius 100 and a start at innerRadius 10: frames draw radius 70,
        // then 130 clamped to 100, then the reset makes the next frame 0 + 60 = 60.
        currentRadius += speed;
        if (currentRadius > maxRadius) {
            currentRadius = maxRadius;
            cleanup = true;
        }

        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centerX, centerY, currentRadius, strokePaint);

        wavePaint.setColor(waveColor);
        canvas.drawCircle(centerX, centerY, currentRadius, wavePaint);

        // The dot is painted after the wave fill so it stays visible on top of it; an inner radius
        // of 0 or less skips it.
        if (innerRadius > 0) {
            centerPaint.setColor(centerColor);
            canvas.drawCircle(centerX, centerY, innerRadius, centerPaint);
        }

        // The reset happens only after the full-size ring has been drawn, so the largest frame is
        // shown once before the ripple restarts.
        if (cleanup) {
            currentRadius = 0;
        }
    }

    /**
     * Invalidates from the UI queue, then reposts itself 25 ms later, giving roughly 40 frames a
     * second until removeCallbacks cancels it.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            postInvalidate();
            postDelayed(this, 25);
        }
    };

    public void configure(float speed, float strokeWidth, float innerRadius,
                          int strokeColor, int centerColor, int waveColor) {
        this.speed = speed;
        this.strokeWidth = strokeWidth;
        this.innerRadius = innerRadius;
        this.strokeColor = strokeColor;
        this.centerColor = centerColor;
        this.waveColor = waveColor;
        // The ring restarts from the edge of the inner dot instead of from the centre.
        this.currentRadius = innerRadius;
    }

    public void startAnimation() {
        post(refreshTask);
    }

    public void stopAnimation() {
        // Restarts from 0, not from innerRadius, so a later startAnimation grows the ring from the
        // centre.
        currentRadius = 0;
        removeCallbacks(refreshTask);
    }
}
