// Stand-in for cookie-cutter's CookieCutterImageView: shows a bitmap under a circular cutter in
// the middle of the view; the image can be dragged and pinched, and getCroppedBitmap cuts the circle.
package com.adamstyrc.cookiecutter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class CookieCutterImageView extends ImageView {

    private final CookieCutterParams params;
    private final Matrix matrix = new Matrix();
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private float lastX;
    private float lastY;

    public CookieCutterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        Point screen = e.a(context);
        params = new CookieCutterParams(Math.min(screen.x, screen.y) * 2 / 5);
        shadePaint.setColor(0x99000000);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                keepCircleCovered(matrix, getWidth(), getHeight());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public CookieCutterParams getParams() {
        return params;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        if (getWidth() > 0) {
            fit(matrix, getWidth(), getHeight());
            setImageMatrix(matrix);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit(matrix, w, h);
        setImageMatrix(matrix);
    }

    /** The circle area of the image as a square bitmap, transparent outside the circle. */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        int width = getWidth();
        int height = getHeight();
        Matrix source = matrix;
        if (width == 0 || height == 0) {
            // Not laid out: cut the middle of the image, as a fresh layout would show it.
            width = height = 2 * params.b();
            source = new Matrix();
            fit(source, width, height);
        }
        int r = radius(width, height);
        Bitmap cropped = Bitmap.createBitmap(2 * r, 2 * r, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        Path circle = new Path();
        circle.addCircle(r, r, r, Path.Direction.CW);
        canvas.clipPath(circle);
        canvas.translate(r - width / 2f, r - height / 2f);
        canvas.drawBitmap(bitmap, source, new Paint(Paint.FILTER_BITMAP_FLAG));
        return cropped;
    }

    private int radius(int width, int height) {
        return Math.max(1, Math.min(params.b(), Math.min(width, height) / 2));
    }

    /** Centres the image, showing all of it where that still covers the circle. */
    private void fit(Matrix m, int width, int height) {
        m.reset();
        if (bitmap == null) {
            return;
        }
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        float scale = Math.min(width / bw, height / bh);
        m.postTranslate(-bw / 2f, -bh / 2f);
        m.postScale(scale, scale);
        m.postTranslate(width / 2f, height / 2f);
        keepCircleCovered(m, width, height);
    }

    /** Scales up and moves the image as needed so that no part of the circle is left empty. */
    private void keepCircleCovered(Matrix m, int width, int height) {
        if (bitmap == null) {
            return;
        }
        int r = radius(width, height);
        float cx = width / 2f;
        float cy = height / 2f;
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(image);
        float grow = Math.max(2 * r / image.width(), 2 * r / image.height());
        if (grow > 1f) {
            m.postScale(grow, grow, cx, cy);
            image.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            m.mapRect(image);
        }
        float dx = 0;
        float dy = 0;
        if (image.left > cx - r) {
            dx = cx - r - image.left;
        } else if (image.right < cx + r) {
            dx = cx + r - image.right;
        }
        if (image.top > cy - r) {
            dy = cy - r - image.top;
        } else if (image.bottom < cy + r) {
            dy = cy + r - image.bottom;
        }
        m.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepCircleCovered(matrix, getWidth(), getHeight());
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int r = radius(getWidth(), getHeight());
        Path shade = new Path();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        shade.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.drawPath(shade, shadePaint);
        canvas.drawCircle(cx, cy, r, ringPaint);
    }
}
