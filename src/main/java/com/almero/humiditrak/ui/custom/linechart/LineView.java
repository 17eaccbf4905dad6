/*
 * Draws a line chart as a row of fixed-width columns, one per x label. Each column gets a
 * full-height background rectangle, consecutive entries of each data set are joined by lines at
 * the column centers, and each valued entry gets an icon, a boxed value text and multi-line axis
 * labels at the bottom. setData shares the ChartData lists with the view; onMeasure sizes the
 * width from the label count, and onDraw paints the grid before the data sets. A touch released
 * inside a column selects it, notifies the GridClickListener and repaints that column highlighted.
 */
package com.almero.humiditrak.ui.custom.linechart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LineView extends View {

    private Context context;

    /**
     * Called at the end of every onDraw pass, after the grid and data sets are painted.
     */
    public interface DrawFinishListener {
        public void onDrawFinished();
    }

    /**
     * Receives the index of the column under the finger when a touch is released.
     */
    public interface GridClickListener {
        public void onGridClick(int position);
    }

    //定义画线的相关画笔
    Paint linePaint;
    /**
     * Used for the value text and also passed to drawBitmap for the entry icons.
     */
    Paint valuePaint;
    Paint gridPaint;
    Paint labelPaint;
    /**
     * Fills the box behind each value text with the column's highlight or background color.
     */
    Paint markerPaint;

    //定义每个单元格的宽度
    private int cellWidth = 80;
    private int visibleGridCount = 7;
    //定义Y轴最大数值，这个量的作用是用来统一不同集合间的最大Y值，使得其按比例呈现
    private int maxYValue = 100;
    //定义Y轴最小数值，这个量的作用是用来统一不同集合间的最小Y值，使得其按比例呈现
    private int minYValue = 0;

    //定义Y轴数值偏移量，自动缩放时用作上下留白
    private int yValueOffset = 10;

    //定义图表的显示样式
    private boolean autoScale = true;
    private boolean includeLabel = true;

    //定义单个X轴的显示数值
    private List<String> bottomTextList = new ArrayList<String>();

    private List<ChartStyle> axisLabels = new ArrayList<ChartStyle>();

    //整个图表模块的宽度
    private int measuredWidth;
    //整个图表模块的高度
    private int measuredHeight;

    private DrawFinishListener drawFinishListener;
    private GridClickListener gridClickListener;

    private ChartData chartData;

    /**
     * Selected column index, or -1 for none; drawGrid and drawDataSets both paint that column and
     * its value box in the highlight color.
     */
    int touchDownIndex = -1;
    /**
     * Holds the column selected before the latest touch so its cell can be repainted without
     * highlight.
     */
    int previousTouchIndex = -1;

    public int getTouchDownIndex() {
        return touchDownIndex;
    }

    public void setTouchDownIndex(int touchDownIndex) {
        this.touchDownIndex = touchDownIndex;
    }

    public LineView(Context context) {
        this(context, null);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.BLUE);

        markerPaint = new Paint();
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setAntiAlias(true);
        markerPaint.setColor(Color.WHITE);

        valuePaint = new Paint();
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setAntiAlias(true);
        valuePaint.setTextAlign(Paint.Align.CENTER);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Keeps references to the ChartData label lists; drawing indexes both lists by the same column
     * number, so they must be equally long, and no data set is drawn while the style list is
     * empty.
     */
    public void setData(ChartData chartData) {
        this.chartData = chartData;
        bottomTextList = this.chartData.getLabelTexts();
        axisLabels = this.chartData.getLabels();
    }

    /**
     * Replaces only the axis texts; the style list stays as set by setData, so the new list must
     * not be longer than it.
     */
    public void setmBottomTextList(List<String> mBottomTextList) {
        this.bottomTextList = mBottomTextList;
    }

    /**
     * The grid's full-height rectangles are painted first so the lines, icons and text drawn after
     * them stay visible.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //画表格网络
        drawGrid(canvas);
        //画折线图和点
        drawDataSets(canvas);
        if (drawFinishListener != null) {
            drawFinishListener.onDrawFinished();
        }
    }

    /**
     * 画折线图和点
     */
    private void drawDataSets(Canvas canvas) {
        if(axisLabels.size() == 0) return;

        int labelTextHeight = 0;
        float unitHeight = 1;

        // Autoscaling pads the range by a tenth of its span on each side: min 20 and max 80 give
        // offset 6, maxYValue 86 and minYValue 14. Values given to setmMaxYValue or setmMinYValue
        // are overwritten here unless setAutoScale(false) was called.
        if(autoScale) {
            yValueOffset = (int) Math.ceil((chartData.getMaxValue() - chartData.getMinValue()) / 10f);
            maxYValue = (int) (Math.ceil(chartData.getMaxValue()) + yValueOffset);
            minYValue = (int) (Math.floor(chartData.getMinValue()) - yValueOffset);
        }

        // When the bounds are equal, unitHeight stays 1, which avoids a division by zero, and
        // labelTextHeight stays 0. The first label's title height is used for every label line.
        if(maxYValue != minYValue) {
            labelPaint.setTextSize(axisLabels.get(0).getTextSize());
            Rect labelBounds = new Rect();
            labelPaint.getTextBounds(axisLabels.get(0).getTitle(), 0, axisLabels.get(0).getTitle().length(), labelBounds);
            labelTextHeight = labelBounds.height();
            if(includeLabel) {
                // A value maps to y = (maxYValue - value) * unitHeight, so maxYValue sits at the
                // top edge; with height 720 and range 14..86, unitHeight is 10 and value 50 lands
                // at y = 360. The other branch keeps three label heights clear at the bottom.
                unitHeight = measuredHeight / (float) (maxYValue - minYValue);
            } else {
                unitHeight = (measuredHeight - labelTextHeight*3)
                        / (float) (maxYValue - minYValue);
            }
        }

        for(DataSet dataSet : chartData.getDataSets()) {
            this.linePaint.setColor(dataSet.getColor());
            this.linePaint.setStrokeWidth(dataSet.getStrokeWidth());

            // Entries are looked up by xIndex i with a binary search, so each set's entries must
            // be sorted by xIndex and cover 0 to size - 1 for column i to get the entry meant for
            // it.
            for(int i = 0; i < dataSet.getEntries().size(); i++) {
                Entry startEntry = dataSet.getEntryByXIndex(i);
                Entry endEntry;

                // A one-entry set has no segment to draw; endEntry stays null, and the size - 2
                // check below never matches, so only its own marker and labels are drawn.
                if(1 == dataSet.getEntries().size() ) {
                    endEntry = null;
                } else {
                    if (i == dataSet.getEntries().size() - 1) {
                        // Break ends this data set's loop on the last index; the next data set
                        // is then drawn.
                        break;
                    }
                    endEntry = dataSet.getEntryByXIndex(i + 1);

                    // -9999f 表示该点无数值
                    if (-9999f != startEntry.getValue() && -9999f != endEntry.getValue()) {
                        // Column centers lie at cellWidth / 2 + cellWidth * i, for example 40, 120
                        // and 200 for cellWidth 80.
                        canvas.drawLine(cellWidth / 2 + cellWidth * i, (maxYValue - startEntry.getValue()) * unitHeight,
                                cellWidth / 2 + cellWidth * (i + 1),
                                (maxYValue - endEntry.getValue()) * unitHeight , linePaint);
                    }
                }

                if(-9999f != startEntry.getValue()) {
                    valuePaint.setColor(startEntry.getTextColor());
                    valuePaint.setTextSize(startEntry.getTextSize());

                    // The icon is centered on the point, and the value box and text are stacked
                    // above it.
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), startEntry.getIconResId());
                    canvas.drawBitmap(bitmap, cellWidth / 2 + cellWidth * i - bitmap.getWidth()/2, (maxYValue - startEntry.getValue()) * unitHeight - bitmap.getHeight()/2, valuePaint);

                    Rect valueBounds = new Rect();
                    // Only the text size is needed: the box spans the text width on each side of
                    // the center plus 3 px, vertically from two text heights above the point to
                    // one, and the text baseline sits one text height above the point.
                    valuePaint.getTextBounds("" + Math.round(startEntry.getValue()), 0, ("" + Math.round(startEntry.getValue())).length(), valueBounds);

                    if (this.touchDownIndex != -1 && this.touchDownIndex == i) {
                        markerPaint.setColor(axisLabels.get(i).getHighlightColor());
                    } else {
                        markerPaint.setColor(axisLabels.get(i).getBackgroundColor());
                    }
                    canvas.drawRect(cellWidth / 2 + cellWidth * i - valueBounds.width() - 3,
                            (maxYValue - startEntry.getValue()) * unitHeight - valueBounds.height() * 2 - 3,
                            cellWidth / 2 + cellWidth * i + valueBounds.width() + 3,
                            (maxYValue - startEntry.getValue()) * unitHeight - valueBounds.height() + 3, markerPaint);

                    canvas.drawText(Math.round(startEntry.getValue())+ startEntry.getLabel(), cellWidth / 2 +
                            cellWidth * i, (maxYValue - startEntry.getValue()) * unitHeight - valueBounds.height(), valuePaint);

                }

                // Each label is split on commas into stacked lines; with n lines of height h, line
                // j has its baseline at measuredHeight - h * (n - 1.5 j), so n = 2 and h = 10
                // place them 20 and 5 px above the bottom.
                String[] labels = bottomTextList.get(i).split(",");
                labelPaint.setTextSize(axisLabels.get(i).getTextSize());
                labelPaint.setColor(axisLabels.get(i).getTextColor());
                for (int j = 0; j < labels.length; j++) {
                    Rect labelBounds = new Rect();
                    labelPaint.getTextBounds(labels[j], 0, labels[j].length(), labelBounds);
                    canvas.drawText(labels[j], cellWidth * i + cellWidth / 2,
                            measuredHeight - labelTextHeight*(labels.length - 3f*j/2f ), labelPaint);
                }

                // Because the loop stops before the last index, the last entry's marker and
                // labels are drawn here from the second-to-last step.
                if(i == dataSet.getEntries().size() - 2) {
                    // endEntry is non-null here because this branch is only reached for sets of at
                    // least two entries.
                    if(-9999f != endEntry.getValue()) {
                        valuePaint.setColor(endEntry.getTextColor());
                        valuePaint.setTextSize(endEntry.getTextSize());

                        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), endEntry.getIconResId());
                        canvas.drawBitmap(bitmap, cellWidth / 2 + cellWidth * (i + 1) - bitmap.getWidth()/2, (maxYValue - endEntry.getValue()) * unitHeight - bitmap.getHeight()/2, valuePaint);

                        Rect valueBounds = new Rect();
                        valuePaint.getTextBounds("" + Math.round(endEntry.getValue()), 0, ("" + Math.round(endEntry.getValue())).length(), valueBounds);

                        if (this.touchDownIndex != -1 && this.touchDownIndex == i + 1) {
                            markerPaint.setColor(axisLabels.get(i + 1).getHighlightColor());
                        } else {
                            markerPaint.setColor(axisLabels.get(i + 1).getBackgroundColor());
                        }
                        canvas.drawRect(cellWidth / 2 + cellWidth * (i + 1) - valueBounds.width() - 3,
                                (maxYValue - endEntry.getValue()) * unitHeight - valueBounds.height() * 2 - 3,
                                cellWidth / 2 + cellWidth * (i + 1) + valueBounds.width() + 3,
                                (maxYValue - endEntry.getValue()) * unitHeight - valueBounds.height() + 3, markerPaint);

                        canvas.drawText(Math.round(endEntry.getValue()) + endEntry.getLabel(), cellWidth / 2 +
                                cellWidth * (i + 1), (maxYValue - endEntry.getValue()) * unitHeight - valueBounds.height(), valuePaint);
                    }

                    String[] labels2 = bottomTextList.get(i+1).split(",");
                    labelPaint.setTextSize(axisLabels.get(i+1).getTextSize());
                    labelPaint.setColor(axisLabels.get(i+1).getAxisColor());
                    for (int k = 0; k < labels2.length; k++) {
                        Rect labelBounds = new Rect();
                        labelPaint.getTextBounds(labels2[k], 0, labels2[k].length(), labelBounds);
                        canvas.drawText(labels2[k], cellWidth * (i+1) + cellWidth / 2,
                                measuredHeight - labelTextHeight*(labels2.length - 3f*k/2f ), labelPaint);
                    }
                }

            }
        }
    }

    /**
     * Paints one full-height rectangle per axis text, in the style's background color, or in its
     * highlight color for the selected column; there must be at least as many styles as texts.
     */
    private void drawGrid(Canvas canvas) {
        for (int i = 0; i < this.bottomTextList.size(); i++) {
            gridPaint.setColor(axisLabels.get(i).getBackgroundColor());
            if (this.touchDownIndex != -1 && this.touchDownIndex == i) {
                gridPaint.setColor(axisLabels.get(i).getHighlightColor());
            }
            Rect rect = new Rect();
            rect.set(cellWidth * i, 0, (i + 1) * cellWidth, measuredHeight);
            canvas.drawRect(rect, gridPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        // Only ACTION_UP acts, so a tap selects the column where the finger lifts, not where it
        // went down.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // The old selection's cell is repainted first; with no prior selection (-1) the
                // rectangle spans -cellWidth to 0, left of the view.
                previousTouchIndex = this.touchDownIndex;
                Rect rect = new Rect();
                rect.set(previousTouchIndex * cellWidth, 0, (previousTouchIndex + 1) * cellWidth, measuredHeight);
                invalidate(rect);
                for (int i = 0; i < this.bottomTextList.size(); i++) {
                    rect = new Rect();
                    rect.set(cellWidth * i, 0, (i + 1) * cellWidth, measuredHeight);
                    // Selection changes only when a GridClickListener is set; without one, taps
                    // leave touchDownIndex as it was.
                    if (gridClickListener != null && rect.contains((int) touchX, (int) touchY)) {
                        gridClickListener.onGridClick(i);
                        this.touchDownIndex = i;
                        invalidate(rect);
                        break;
                    }
                }
                break;

            default:
                break;
        }

        // Returning true for every action also consumes ACTION_DOWN, which Android requires before
        // it delivers the later ACTION_UP to this view.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //获取整个模块的宽度
        measuredWidth = measureWidth(widthMeasureSpec);

        //获取模块的高度
        measuredHeight = measureHeight(heightMeasureSpec);

        //设置模块的宽和高
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * 测量整个模块View的宽度
     * @param measureSpec 测量类型
     */
    private int measureWidth(int measureSpec) {
        // The preferred width is one cell per label, so 7 labels at 80 px give 560 px; an AT_MOST
        // parent can shrink it.
        int preferred = cellWidth * this.bottomTextList.size();
        return resolveMeasuredSize(measureSpec, preferred);
    }

    /**
     * 测量整个模块View的高度
     * @param measureSpec 测量类型
     */
    private int measureHeight(int measureSpec) {
        // With a preferred height of 0, both AT_MOST and UNSPECIFIED resolve to 0, so the chart
        // gets height only from an EXACTLY spec.
        int preferred = 0;
        return resolveMeasuredSize(measureSpec, preferred);
    }

    private int resolveMeasuredSize(int measureSpec, int preferred) {
        int result;
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(preferred, specSize);
                break;
            default:
                result = preferred;
                break;
        }
        return result;
    }

    /**
     * Returns the width per grid cell (x-axis) in pixels.
     *
     */
    public int getmGridWidth() {
        return cellWidth;
    }

    /**
     * Sets the width per grid cell (x-axis) in pixels.
     */
    public void setmGridWidth(int width) {
        this.cellWidth = width;
    }

    public int getmMaxYValue() {
        return maxYValue;
    }

    /**
     * Only takes effect when autoscaling is off, because drawDataSets recomputes it otherwise.
     */
    public void setmMaxYValue(int mMaxYValue) {
        this.maxYValue = mMaxYValue;
    }

    public int getmMinYValue() {
        return minYValue;
    }

    public void setmMinYValue(int mMinYValue) {
        this.minYValue = mMinYValue;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    public void setIncludeLabel(boolean includeLabel) {
        this.includeLabel = includeLabel;
    }

    public int getmYValueOffset() {
        return yValueOffset;
    }

    public void setmYValueOffset(int mYValueOffset) {
        this.yValueOffset = mYValueOffset;
    }

    public static int getDefaultVisibleGridCount() {
        return 7;
    }

    public DrawFinishListener getDrawFinishListener() {
        return drawFinishListener;
    }

    public void setDrawFinishListener(DrawFinishListener drawFinishListener) {
        this.drawFinishListener = drawFinishListener;
    }

    public GridClickListener getOnGridClickListener() {
        return gridClickListener;
    }

    public void setOnGridClickListener(GridClickListener onGridClickListener) {
        this.gridClickListener = onGridClickListener;
    }

}
