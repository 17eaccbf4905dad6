// Stand-in for android-amazing-listview's AmazingListView: a ListView whose pinned header shows
// the section of the top row and is pushed up by the next section's first row.
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AmazingListView extends ListView {

    private View pinnedHeader;
    private boolean pinnedHeaderVisible;
    private int pinnedHeaderTop;
    private AmazingAdapter sectionAdapter;
    private b_2 scrollListener;

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (sectionAdapter != null) {
                    sectionAdapter.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (sectionAdapter != null) {
                    sectionAdapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                if (scrollListener != null) {
                    scrollListener.a(firstVisibleItem, visibleItemCount,
                            firstVisibleItem == 0 && firstRowInView(), firstVisibleItem + visibleItemCount >= totalItemCount && lastRowInView());
                }
            }
        });
    }

    public void setPinnedHeaderView(View header) {
        pinnedHeader = header;
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any adapter that is not an AmazingAdapter just turns sections off here, while the
        // library's setAdapter throws IllegalArgumentException.
        sectionAdapter = adapter instanceof AmazingAdapter ? (AmazingAdapter) adapter : null;
        super.setAdapter(adapter);
    }

    /** Sets the listener told of every scroll. */
    public void a(b_2 listener) {
        scrollListener = listener;
    }

    private boolean firstRowInView() {
        return getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop();
    }

    private boolean lastRowInView() {
        return getChildCount() == 0 || getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom();
    }

    void configureHeaderView(int firstVisibleItem) {
        int position = firstVisibleItem - getHeaderViewsCount();
        if (pinnedHeader == null || sectionAdapter == null || position < 0 || position >= sectionAdapter.getCount()) {
            pinnedHeaderVisible = false;
            invalidate();
            return;
        }
        // The header is always fully opaque here; the library fades its alpha while the next
        // section pushes it up.
        sectionAdapter.configurePinnedHeader(pinnedHeader, position, 255);
        pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = pinnedHeader.getMeasuredHeight();
        pinnedHeader.layout(0, 0, getWidth(), height);
        pinnedHeaderTop = 0;
        View topRow = getChildAt(0);
        if (topRow != null && position + 1 < sectionAdapter.getCount() && sectionAdapter.opensSection(position + 1)
                && topRow.getBottom() < height) {
            // The next section's first row pushes the header up out of view.
            pinnedHeaderTop = topRow.getBottom() - height;
        }
        pinnedHeaderVisible = true;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        configureHeaderView(getFirstVisiblePosition());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedHeaderVisible) {
            canvas.save();
            canvas.translate(0, pinnedHeaderTop);
            canvas.clipRect(0, 0, getWidth(), pinnedHeader.getHeight());
            pinnedHeader.draw(canvas);
            canvas.restore();
        }
    }
}
