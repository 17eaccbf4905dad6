/*
 * Holds the settings a line chart is drawn with: text size and colour, background, highlight and
 * axis colours, a title and a line width. All of them are plain fields behind setters, and all but
 * the line width have getters; the defaults are text size 25, black text and axes, and white
 * background and highlight.
 */
package com.almero.humiditrak.ui.custom.linechart;

import android.graphics.Color;

public class ChartStyle {
    private int lineWidth = 0;  //折线的线宽
    private int textSize = 25;  //title和坐标点下方数字的大小
    private int textColor = Color.BLACK;  //title和坐标点下方数字的颜色
    private int backgroundColor = Color.WHITE;
    private int highlightColor = Color.WHITE;
    private int axisColor = Color.BLACK;
    /**
     * Stays null until setTitle is called, because no default title is assigned.
     */
    private String title;

    public void setLineWidth(int width) {
        this.lineWidth = width;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int size) {
        this.textSize = size;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public int getAxisColor() {
        return axisColor;
    }

    public void setAxisColor(int axisColor) {
        this.axisColor = axisColor;
    }
}
