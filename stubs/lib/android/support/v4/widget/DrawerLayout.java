// Stand-in for the support library's DrawerLayout: the first child is the content, the second
// slides in from the left edge (by openDrawer, or by dragging from the edge) over a dimmed content.
package android.support.v4.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAGGING = 1;
    private static final int STATE_SETTLING = 2;

    private DrawerListener listener;
    private float offset;
    private int state = STATE_IDLE;
    private ValueAnimator animator;
    private int statusBarColor = Color.TRANSPARENT;
    private int statusBarHeight;
    private final int edgeSize;
    private final int touchSlop;
    private float downX;
    private float lastX;
    private boolean dragging;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgeSize = (int) (20 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public void setStatusBarBackgroundColor(int color) {
        statusBarColor = color;
        invalidate();
    }

    public void openDrawer(int gravity) {
        // The gravity is ignored and the second child is the drawer. The library picks the drawer
        // by gravity and throws IllegalArgumentException when no child has it; here, with no
        // second child, only the offset is animated.
        settleTo(1f);
    }

    public void closeDrawer(int gravity) {
        settleTo(0f);
    }

    /**
     * The second child is the drawer whatever its layout_gravity, and it opens only from the left.
     * The library treats each child with a horizontal layout_gravity as a drawer, on either edge.
     */
    private View drawer() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View drawer = drawer();
        if (drawer != null) {
            // The drawer keeps the width FrameLayout measured for it, while the library measures a
            // drawer so that a 64dp margin of content stays visible.
            int width = drawer.getMeasuredWidth();
            int x = Math.round(-width + width * offset);
            drawer.layout(x, drawer.getTop(), x + width, drawer.getTop() + drawer.getMeasuredHeight());
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        statusBarHeight = insets.getSystemWindowInsetTop();
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == drawer() && offset > 0f) {
            canvas.drawColor(Color.argb((int) (0x99 * offset), 0, 0, 0));
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (statusBarHeight > 0 && Color.alpha(statusBarColor) != 0) {
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), statusBarHeight);
            canvas.drawColor(statusBarColor);
            canvas.restore();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View drawer = drawer();
        if (drawer == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                dragging = false;
                // A touch on the dimmed content of an open drawer belongs to the drawer.
                return offset > 0f && event.getX() > drawer.getRight();
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                boolean fromEdge = offset == 0f && downX < edgeSize && dx > touchSlop;
                boolean closing = offset > 0f && dx < -touchSlop;
                if (fromEdge || closing) {
                    startDrag(event.getX());
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View drawer = drawer();
        if (drawer == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                return offset > 0f || downX < edgeSize;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    startDrag(event.getX());
                }
                if (dragging) {
                    int width = Math.max(1, drawer.getMeasuredWidth());
                    setOffset(Math.max(0f, Math.min(1f, offset + (event.getX() - lastX) / width)));
                    lastX = event.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settleTo(offset > 0.5f ? 1f : 0f);
                } else if (offset > 0f && event.getX() > drawer.getRight()) {
                    // A tap on the dimmed content closes the drawer.
                    closeDrawer(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void startDrag(float x) {
        if (animator != null) {
            animator.cancel();
        }
        dragging = true;
        lastX = x;
        getParent().requestDisallowInterceptTouchEvent(true);
        setState(STATE_DRAGGING);
    }

    private void settleTo(final float target) {
        if (animator != null) {
            animator.cancel();
        }
        if (offset == target) {
            setState(STATE_IDLE);
            return;
        }
        setState(STATE_SETTLING);
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration((long) (250 * Math.abs(target - offset)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
                if (animation.getAnimatedFraction() >= 1f) {
                    setState(STATE_IDLE);
                }
            }
        });
        animator.start();
    }

    private void setOffset(float newOffset) {
        if (newOffset == offset) {
            return;
        }
        float old = offset;
        offset = newOffset;
        requestLayout();
        invalidate();
        View drawer = drawer();
        if (listener != null && drawer != null) {
            listener.onDrawerSlide(drawer, offset);
            if (offset == 1f) {
                listener.onDrawerOpened(drawer);
            } else if (offset == 0f && old > 0f) {
                listener.onDrawerClosed(drawer);
            }
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.onDrawerStateChanged(newState);
            }
        }
    }
}
