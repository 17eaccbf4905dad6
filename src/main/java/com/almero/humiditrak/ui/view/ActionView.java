/*
 * Screen contract adding navigation to schedule, history and advanced settings.
 */
package com.almero.humiditrak.ui.view;

public interface ActionView extends BaseView {

    public void openSchedule();

    public void openHistory();

    public void openAdvancedSettings();
}
