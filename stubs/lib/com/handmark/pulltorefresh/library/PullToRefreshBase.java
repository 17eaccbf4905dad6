// Stand-in for Android-PullToRefresh's PullToRefreshBase: wraps a scrolling view; pulling it down
// from its top past a threshold refreshes.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * This stub has only two modes; the library also has PULL_FROM_END, BOTH and
     * MANUAL_REFRESH_ONLY.
     */
    public enum Mode {
        DISABLED,
        PULL_FROM_START
    }

    /**
     * No setter exists here, so no listener hears a pull; the library's setOnRefreshListener
     * registers one.
     */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final ProgressBar indicator;
    private final int touchSlop;
    private final float threshold;
    private Mode mode = Mode.PULL_FROM_START;
    private boolean refreshing;
    private boolean pulling;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The threshold is fixed at 64 dp here, while the library compares the pull with its
        // header's height.
        threshold = 64 * getResources().getDisplayMetrics().density;
        // A small spinner above the content takes the place of the library's header, with its pull
        // and release labels.
        indicator = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        indicator.setVisibility(GONE);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(indicator, indicatorParams);
        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context);

    /** Whether the wrapped view is scrolled to its top, so that a pull may start. */
    protected abstract boolean isReadyForPullStart();

    /** What a completed pull refreshes. */
    protected abstract void onPulledToRefresh();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** Shows the refresh indicator. */
    public void setRefreshing() {
        refreshing = true;
        indicator.setVisibility(VISIBLE);
    }

    /** Hides the refresh indicator. */
    public void onRefreshComplete() {
        refreshing = false;
        indicator.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                pulling = event.getY() - downY > touchSlop && isReadyForPullStart();
                return pulling;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        float pulled = Math.max(0f, (event.getY() - downY) / 2f);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                return isReadyForPullStart();
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    pulling = event.getY() - downY > touchSlop && isReadyForPullStart();
                }
                if (pulling) {
                    refreshableView.setTranslationY(pulled);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    refreshableView.animate().translationY(0f).setDuration(200).start();
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && pulled >= threshold) {
                        setRefreshing();
                        onPulledToRefresh();
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
