package com.almero.humiditrak.ui.detail;

import android.content.Context;

import com.almero.humiditrak.ui.view.ConfigView;

/**
 * Presenter of one instrument's history screen (DetailActivity).
 */
public class DetailPresenter {

    private ConfigView view;
    private Context context;

    public void attach(ConfigView view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void showHourly() {
    }

    public void showDaily() {
    }

    public void showMonthly() {
    }

    public void showHumidity() {
    }

    public void showTemperature() {
    }

    public void showImpact() {
    }

    public void selectEntry(int index) {
    }

    public void loadOlder() {
    }

    public void refreshIfPending() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void reloadIfDevice() {
    }
}
