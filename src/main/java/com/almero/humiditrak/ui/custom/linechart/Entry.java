/*
 * Holds one chart point, a y value at an integer x slot, plus the text and icon styling LineView
 * uses when it draws that point's value marker.
 */
package com.almero.humiditrak.ui.custom.linechart;

import android.graphics.Color;

public class Entry {
    /**
     * The value -9999f is treated as no value: DataSet leaves it out of the y range, and LineView
     * draws no line or marker for it.
     */
    private float value = 0f;
    private int xIndex = 0;
    private Object data = null;
    /**
     * Appended directly after the rounded value in the marker text; value 41.6 with label "%" is
     * drawn as "42%".
     */
    private String label = "";
    private int highlightColor = Color.RED;
    private int backgroundColor = Color.WHITE;
    private float dotRadius = 8f;
    private boolean selected = false;
    private int textSize = 25;
    private int textColor = Color.RED;
    /**
     * Read by LineView as a drawable resource and decoded into the icon drawn on the point.
     */
    private int iconResId;

    public Entry() {}

    public Entry(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }

    public int getXIndex() {
        return xIndex;
    }

    public float getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Entry, xIndex: " + xIndex + " val (sum): " + getValue();
    }

    public String getLabel() {
        return label;
    }

    public void  setLabel(String label) {
        this.label = label;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }



    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }
}
