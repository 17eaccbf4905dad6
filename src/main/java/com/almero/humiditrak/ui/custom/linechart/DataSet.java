package com.almero.humiditrak.ui.custom.linechart;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Series of entries with cached min, max and absolute sum; recalculate must be called after
 * changing the entries.
 */
public class DataSet {
    protected List<Entry> entries = null;
    protected float maxY = 0f;
    protected float minY = 0f;

    private float absSum = 0f;
    private int color = Color.rgb(140, 234, 255);
    private int fillAlpha = 85;
    private float strokeWidth = 2.5f;

    public DataSet(List<Entry> entries) {
        this.entries = entries;
        if(this.entries == null){
            this.entries = new ArrayList<Entry>();
        }
        recalculate();
    }

    public void recalculate() {
        computeMinMax();
        computeAbsSum();
    }

    /**
     * Computes the minimum and maximum y-value the DataSet holds and stores the
     * values.
     */
    protected void computeMinMax() {
        // An empty list leaves minY and maxY at their old values, 0 at first.
        if(entries.size() == 0)
            return;

        // Seeds min and max from the first real value; if every value is missing they stay as they
        // were.
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);

            if(e != null && -9999f != e.getValue()) {
                this.minY = entries.get(i).getValue();
                this.maxY = entries.get(i).getValue();
                break;
            }
        }

        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);

            if (e != null && -9999f != e.getValue()) {
                if (e.getValue() < minY) {
                    minY = e.getValue();
                }
                if (e.getValue() > maxY) {
                    maxY = e.getValue();
                }
            }
        }
    }

    private void computeAbsSum() {
        absSum = 0f;

        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (e != null) absSum += Math.abs(e.getValue());
        }
    }

    /**
     * returns the number of entries this DataSet holds
     */
    public int getEntryCount() {
        return entries.size();
    }

    /**
     * Binary search on xIndex; with duplicates it returns the first match. With no match it
     * returns the last entry it checked, not null.
     */
    public Entry getEntryByXIndex(int xIndex) {
        int low = 0;
        int high = entries.size() - 1;

        Entry result = null;

        while (low <= high) {
            int m = (high + low) / 2;
            if (xIndex == entries.get(m).getXIndex()) {
                // Steps back past equal xIndex values to the earliest of them.
                while (m > 0 && entries.get(m - 1).getXIndex() == xIndex) {
                    m--;
                }
                result = entries.get(m);
                break;
            }
            if (xIndex > entries.get(m).getXIndex()) {
                low = m + 1;
            }
            else {
                high = m - 1;
            }
            result = entries.get(m);
        }

        return result;
    }

    /**
     * returns the list of entries this DataSet represents
     */
    public List<Entry> getEntries() {
        return entries;
    }

    public float getAbsSum() {
        return absSum;
    }

    public float getMinY() {
        return minY;
    }

    public float getMaxY() {
        return maxY;
    }

    public int getColor() {
        return this.color;
    }

    /**
     * Sets the color that is used for this DataSet
     * (use Color.rgb(...) or a hex integer).
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * sets the line width of this DataSet (default 2.5f); widths below 0.2f
     * become 0.5f and widths above 10f become 10f.
     */
    public void setStrokeWidth(float width) {

        // Values below 0.2 jump to 0.5, so 0.2 to 0.5 is kept as given while smaller values grow.
        if (width < 0.2f)
            width = 0.5f;

        if (width > 10f)
            width = 10f;

        strokeWidth = width;
    }

    /**
     * returns the linewidth of this DataSet
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }
}
