/*
 * A horizontal scroll view that tells a listener when scrolling reaches the left edge. The edge is
 * reported once per touch gesture: onOverScrolled fires the listener when scrollX is 0 and sets a
 * latch, and onTouchEvent clears the latch when the finger lifts. overScrollBy only logs its
 * arguments and delegates.
 */
package com.almero.humiditrak.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class BorderScrollView extends HorizontalScrollView {

    private OnBorderListener borderListener;
    private View childView;
    /**
     * Latch that keeps the listener from firing again until the next ACTION_UP.
     */
    private boolean borderReached = false;

    public BorderScrollView(Context context) {
        super(context);
    }

    public BorderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

        System.out.println("onOverScrolled" + scrollX + clampedX + clampedY);
        // scrollX 0 is the left edge; reaching the right edge is never reported.
        if (scrollX == 0 && !borderReached) {
            if (borderListener != null) {
                borderListener.onBorderReached();
            }
            borderReached = true;
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        System.out.println("overScrollBy" + deltaX + "," + scrollX + "," + scrollRangeX + "," + maxOverScrollX + isTouchEvent);
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                System.out.println("down");
                break;
            case MotionEvent.ACTION_UP:
                System.out.println("up");
                // Lifting the finger rearms the edge report, so a fling that then reaches the left
                // edge reports again.
                borderReached = false;
                break;
        }

        return super.onTouchEvent(ev);
    }

    public void setOnBorderListener(OnBorderListener listener) {
        borderListener = listener;
        // Caches the first child only once a listener is set; if the view has no children yet this
        // stays null.
        if (borderListener != null && childView == null) {
            childView = this.getChildAt(0);
        }
    }

    public static interface OnBorderListener {

        public void onBorderReached();
    }
}
