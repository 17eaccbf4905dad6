// Stand-in for android-wheel's WheelView: a vertical picker drawing its adapter's texts with the
// current item in the middle band; dragging, flinging or tapping an item changes the current item.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends View {

    private AbstractWheelTextAdapter adapter;
    private int visibleItems = 5;
    // The scroll position in items: 2.0 puts item 2 in the middle band, 2.5 is half way to item 3.
    private float position;
    private final int itemHeight;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final GestureDetector detector;
    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                position = scroller.getCurrY() / (float) itemHeight;
                if (scroller.isFinished()) {
                    scrollTo(getCurrentItem());
                } else {
                    postOnAnimation(this);
                }
                invalidate();
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xFFCCCCCC);
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        itemHeight = (int) (textSize * 2.2f);
        scroller = new Scroller(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                setPosition(position + distanceY / itemHeight);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(0, Math.round(position * itemHeight), 0, (int) -velocityY, 0, 0, 0, lastIndex() * itemHeight);
                // The fling ends on an item, not between two.
                scroller.setFinalY(Math.round(scroller.getFinalY() / (float) itemHeight) * itemHeight);
                postOnAnimation(animation);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int tapped = Math.round(position + (e.getY() - getHeight() / 2f) / itemHeight);
                scrollTo(Math.max(0, Math.min(lastIndex(), tapped)));
                return true;
            }
        });
    }

    /**
     * Unlike android-wheel, which registers a data-set observer on the adapter and rebuilds its
     * items when the data changes, this stub registers no observer, so later changes to the
     * adapter's data show only on the next measure or redraw.
     */
    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        scroller.forceFinished(true);
        position = Math.max(0, Math.min(lastIndex(), Math.round(position)));
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    /** A negative index (the caller found no match) leaves the current item as it is. */
    public void setCurrentItem(int index) {
        if (index < 0 || (adapter != null && index >= adapter.getItemsCount())) {
            return;
        }
        scroller.forceFinished(true);
        position = index;
        invalidate();
    }

    public int getCurrentItem() {
        return Math.max(0, Math.min(lastIndex(), Math.round(position)));
    }

    private int lastIndex() {
        return adapter == null ? Integer.MAX_VALUE : Math.max(0, adapter.getItemsCount() - 1);
    }

    private void setPosition(float newPosition) {
        position = Math.max(-0.5f, Math.min(lastIndex() + 0.5f, newPosition));
        invalidate();
    }

    private void scrollTo(int index) {
        int from = Math.round(position * itemHeight);
        int to = index * itemHeight;
        if (from != to) {
            scroller.startScroll(0, from, 0, to - from, 250);
            postOnAnimation(animation);
        } else {
            position = index;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return false;
        }
        detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            // A drag released between two items settles on the nearer one.
            scrollTo(getCurrentItem());
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getSuggestedMinimumWidth();
        if (adapter != null) {
            for (int i = 0; i < adapter.getItemsCount(); i++) {
                CharSequence text = adapter.textAt(i);
                if (text != null) {
                    width = Math.max(width, (int) textPaint.measureText(text, 0, text.length()));
                }
            }
        }
        width += getPaddingLeft() + getPaddingRight() + itemHeight;
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        if (adapter == null) {
            return;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baselineShift = -(metrics.ascent + metrics.descent) / 2f;
        int current = getCurrentItem();
        int reach = visibleItems / 2 + 1;
        for (int i = current - reach; i <= current + reach; i++) {
            if (i < 0 || i >= adapter.getItemsCount()) {
                continue;
            }
            CharSequence text = adapter.textAt(i);
            if (text == null) {
                continue;
            }
            float distance = Math.abs(i - position);
            boolean highlighted = i == current;
            textPaint.setTypeface(highlighted ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            textPaint.setColor(highlighted ? 0xFF222222 : 0xFF888888);
            textPaint.setAlpha((int) (255 * Math.max(0.15f, 1f - distance / (reach + 0.5f))));
            float y = centerY + (i - position) * itemHeight + baselineShift;
            canvas.drawText(text, 0, text.length(), centerX, y, textPaint);
        }
    }
}
