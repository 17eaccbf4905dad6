package com.almero.humiditrak.ui.view;

import com.almero.humiditrak.ui.custom.linechart.ChartData;

/**
 * Device configuration screen showing range, readings, chart, and connection details.
 */
public interface ConfigView extends BaseView {

    public void setRange(int min, int max);

    public void setTitle(String title);

    public void setSummary(String temperature, String humidity);

    public void setLabelRes(int labelRes);

    public void showChart(ChartData data);

    /**
     * The two visible flags pick which label and value pairs are shown.
     */
    public void setConnectionInfo(boolean visible1, String label1, String value1, boolean visible2,
            String label2, String value2);

    public void updateConnectionInfo(boolean visible1, String label1, String value1, boolean visible2,
            String label2, String value2);

    /**
     * Same layout as connection info, but with three label and value slots.
     */
    public void setDetailedInfo(boolean visible1, String label1, String value1,
            boolean visible2, String label2, String value2, boolean visible3, String label3,
            String value3);

    public void updateDetailedInfo(boolean visible1, String label1, String value1,
            boolean visible2, String label2, String value2, boolean visible3, String label3,
            String value3);

    /**
     * showAlert takes only a message, while showDialog also takes a title.
     */
    public void showAlert(String message);

    public void showDialog(String title, String message);

    public void showHistory();

    public void showAlarms();

    public void showSettings();

    public void enableEditing();

    public void disableEditing();
}
