/*
 * A frame layout that paints a drawable over the strips of itself covered by system window insets.
 * The drawable comes from the insetForeground attribute; fitSystemWindows stores the insets, turns
 * drawing on only when a drawable exists, requests a redraw and passes the insets to an optional
 * callback. draw then paints the drawable into the top, bottom, left and right strips on top of
 * the children.
 */
package com.almero.humiditrak.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray styled = context.obtainStyledAttributes(
                attrs, com.ralrovo.app.R.styleable.ScrimInsetsView, defStyle, 0);
        if (styled != null) {
            scrim = styled.getDrawable(com.ralrovo.app.R.styleable.ScrimInsetsView_insetForeground);
            styled.recycle();

            // Drawing stays off until fitSystemWindows has insets and finds a drawable.
            setWillNotDraw(true);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);

        if (insetsCallback != null) {
            insetsCallback.onInsetsChanged(insets);
        }

        // Returning true marks the insets as consumed, so the children are not given them.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            // Offsetting by the scroll position keeps the strips on the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top

            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);


            // Bottom

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);


            // Left

            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side strips span only the height between the top and bottom strips, so no area is
            // painted twice; in a 1080 by 1920 view with top inset 63 and bottom inset 126 they
            // run from y 63 to 1794.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);


            // Right

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrim != null) {
            // Lets an animated or changing scrim redraw this view; cleared again on detach so it
            // stops doing so.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public static  interface OnInsetsCallback {
        public void onInsetsChanged(Rect insets);
    }
}
