/*
 * Aggregates the data sets and x-axis label styles of one line chart. The two-argument constructor
 * runs prepareData, which checks that no set is longer than the label list and then derives the
 * overall y range, the absolute sum, the entry count, the list of label titles and an average
 * title length. LineView reads the labels, titles, range and sets from here. The no-argument
 * constructor skips prepareData, leaving every list empty and every statistic zero.
 */
package com.almero.humiditrak.ui.custom.linechart;

import java.util.ArrayList;
import java.util.List;

public class ChartData {
    /**
     * One style per x slot; its size is the upper bound on the entry count of every data set.
     */
    protected List<ChartStyle> labels;
    protected List<String> labelTexts;
    protected List<DataSet> dataSets;

    protected float maxValue = 0f;
    protected float minValue = 0f;

    private float totalAbsSum = 0f;
    private int totalEntryCount = 0;
    private float averageLabelLength = 0f;

    public ChartData() {
        labels = new ArrayList<ChartStyle>();
        labelTexts = new ArrayList<String>();
        dataSets = new ArrayList<DataSet>();
    }

    /**
     * Both lists are stored as given, not copied; labels must be non-null because prepareData
     * iterates it, while a null dataSets is tolerated by each step.
     */
    public ChartData(List<ChartStyle> labels, List<DataSet> dataSets) {
        this.labels = labels;
        this.dataSets = dataSets;

        prepareData(this.dataSets);
    }

    protected void prepareData(List<DataSet> dataSets) {
        validateDataSets(dataSets);
        computeMinMax(dataSets);
        computeAbsSum(dataSets);
        computeEntryCount(dataSets);

        labelTexts = new ArrayList<String>();
        for(ChartStyle label : this.labels) {
            labelTexts.add(label.getTitle());
        }

        computeAverageLabelLength();
    }

    private void computeAverageLabelLength() {
        if(labels.size() <= 0) {
            averageLabelLength = 1f;
        } else {
            // The sum starts at 1 rather than 0, so titles of lengths 3 and 5 give (1 + 3 + 5) / 2
            // = 4.5; with no labels the result is fixed at 1.
            float sum = 1f;
            for(int i = 0; i < labels.size(); i++) {
                sum += labels.get(i).getTitle().length();
            }
            averageLabelLength = sum / labels.size();
        }
    }

    /**
     * Checks if the given DataSet objects are valid or not, and throws a
     * RuntimeException in case of invalidation.
     */
    private void validateDataSets(List<DataSet> sets) {
        if (sets != null) {
            for (int i = 0; i < sets.size(); i++) {
                // Shorter sets are allowed; only a set with more entries than there are labels is
                // rejected.
                if (sets.get(i).getEntries().size() > this.labels.size())
                    throw new IllegalArgumentException("One or more of the DataSet Entry arrays are longer than " +
                            "the x-values array of this ChartData object.");
            }
        }
    }

    protected void computeMinMax(List<DataSet> sets) {
        if (sets == null || sets.size() < 1) {
            maxValue = 0f;
            minValue = 0f;
        } else {
            // -9999f marks a missing value; a first set whose min or max is that marker seeds the
            // range with 0 instead.
            if (-9999f == sets.get(0).getMinY()) {
                minValue = 0f;
            } else {
                minValue = sets.get(0).getMinY();
            }
            if (-9999f == sets.get(0).getMaxY()) {
                maxValue = 0f;
            } else {
                maxValue = sets.get(0).getMaxY();
            }

            // The scan starts at index 0 again; for example, sets spanning 2..8 and -3..5 give
            // minValue -3 and maxValue 8.
            for(int i = 0; i < sets.size(); i++) {
                if(sets.get(i).getMinY() < minValue) {
                    minValue = sets.get(i).getMinY();
                }
                if(sets.get(i).getMaxY() > maxValue) {
                    maxValue = sets.get(i).getMaxY();
                }
            }
        }
    }

    /**
     * Computes the sum of all the absolute values of all the data sets.
     */
    protected void computeAbsSum(List<DataSet> sets) {
        totalAbsSum = 0f;

        if (sets == null)
            return;
        else {
            for (int i = 0; i < sets.size(); i++) {
                totalAbsSum += Math.abs(sets.get(i).getAbsSum());
            }
        }
    }

    /**
     * calculates the total number of entries in all DataSets
     */
    protected void computeEntryCount(List<DataSet> sets) {
        // Reset first so that a null list leaves the count at 0 rather than at a previous total.
        totalEntryCount = 0;

        if (sets == null)
            return;
        else {
            int count = 0;
            for (int i = 0; i < sets.size(); i++) {
                count += sets.get(i).getEntryCount();
            }
            totalEntryCount = count;
        }
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public List<ChartStyle> getLabels() {
        return labels;
    }

    public List<String> getLabelTexts() {
        return labelTexts;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

}
