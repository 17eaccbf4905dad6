package com.almero.humiditrak.ui.view;

import com.almero.humiditrak.ui.custom.linechart.ChartData;

/**
 * The history screen: the chart and its range, the latest readings and the stats under the chart.
 */
public interface ConfigView extends BaseView {

    public void setRange(int min, int max);

    public void setTitle(String title);

    public void setSummary(String humidity, String temperature);

    public void highlightColumn(int index);

    public void showChart(ChartData data);

    /**
     * The high and low rows of the stats; each flag enables its row's label.
     */
    public void showHumidityStats(boolean high_enabled, String high_value, String high_date,
            boolean low_enabled, String low_value, String low_date);

    public void showTemperatureStats(boolean high_enabled, String high_value, String high_date,
            boolean low_enabled, String low_value, String low_date);

    /**
     * The stats with the average row above the high and low rows.
     */
    public void showHumidityStatsWithAverage(boolean avg_enabled, String avg_value, String avg_date,
            boolean high_enabled, String high_value, String high_date, boolean low_enabled,
            String low_value, String low_date);

    public void showTemperatureStatsWithAverage(boolean avg_enabled, String avg_value, String avg_date,
            boolean high_enabled, String high_value, String high_date, boolean low_enabled,
            String low_value, String low_date);

    /**
     * Shows the latest impact's magnitude on the impact button.
     */
    public void showLatestImpact(String value);

    public void showDialog(String title, String message);

    public void showHistory();

    public void scrollChartToNewest();

    public void showNoData();

    public void scrollChartToOldest();

    public void loadImpacts();
}
