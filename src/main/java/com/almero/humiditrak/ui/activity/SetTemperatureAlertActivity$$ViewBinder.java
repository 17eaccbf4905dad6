/*
 * Connects SetTemperatureAlertActivity to its layout for the ButterKnife library. bind looks up
 * each required view in source by its id and stores it, cast, in the activity field of the same
 * name. It also attaches debounced click listeners that pass the clicked view to the activity's
 * handlers. unbind later sets the same eleven fields back to null. bind must run once the layout
 * is in place, because every lookup here is required and fails when its view is missing.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;

/**
 * The type bound lets a subclass of the activity reuse this binder, since every field and handler
 * is reached through target.
 */
public class SetTemperatureAlertActivity$$ViewBinder<T extends SetTemperatureAlertActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * One local view is reused for every lookup. castView assigns to the field's declared type, so a
   * layout view of the wrong class fails here rather than at first use.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is not found in source; the quoted text only names the
    // field or method in that error.
    view = finder.findRequiredView(source, R.id.rl_container, "field 'rl_container'");
    target.rl_container = finder.castView(view, R.id.rl_container, "field 'rl_container'");
    view = finder.findRequiredView(source, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    target.tv_toolbar_title = finder.castView(view, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    view = finder.findRequiredView(source, R.id.tv_minimum_data, "field 'tv_minimum_data'");
    target.tv_minimum_data = finder.castView(view, R.id.tv_minimum_data, "field 'tv_minimum_data'");
    view = finder.findRequiredView(source, R.id.tv_maximum_data, "field 'tv_maximum_data'");
    target.tv_maximum_data = finder.castView(view, R.id.tv_maximum_data, "field 'tv_maximum_data'");
    view = finder.findRequiredView(source, R.id.ctm_sb_calculate_avg, "field 'ctm_sb_calculate_avg'");
    target.ctm_sb_calculate_avg = finder.castView(view, R.id.ctm_sb_calculate_avg, "field 'ctm_sb_calculate_avg'");
    view = finder.findRequiredView(source, R.id.tv_calculate_temp_tip, "field 'tv_calculate_temp_tip'");
    target.tv_calculate_temp_tip = finder.castView(view, R.id.tv_calculate_temp_tip, "field 'tv_calculate_temp_tip'");
    view = finder.findRequiredView(source, R.id.tv_average_interval_label, "field 'tv_average_interval_label'");
    target.tv_average_interval_label = finder.castView(view, R.id.tv_average_interval_label, "field 'tv_average_interval_label'");
    view = finder.findRequiredView(source, R.id.tv_average_interval_value, "field 'tv_average_interval_value'");
    target.tv_average_interval_value = finder.castView(view, R.id.tv_average_interval_value, "field 'tv_average_interval_value'");
    view = finder.findRequiredView(source, R.id.tv_notification_limit_label, "field 'tv_notification_limit_label'");
    target.tv_notification_limit_label = finder.castView(view, R.id.tv_notification_limit_label, "field 'tv_notification_limit_label'");
    view = finder.findRequiredView(source, R.id.tv_notification_limit_value, "field 'tv_notification_limit_value'");
    target.tv_notification_limit_value = finder.castView(view, R.id.tv_notification_limit_value, "field 'tv_notification_limit_value'");
    // The id and the field differ in spelling, and the description quotes the field so that an
    // error points at it.
    view = finder.findRequiredView(source, R.id.tv_notification_limit_tip, "field 'tv_notificaton_limit_tip'");
    target.tv_notificaton_limit_tip = finder.castView(view, R.id.tv_notification_limit_tip, "field 'tv_notificaton_limit_tip'");
    // Click targets are not kept in fields; only their listeners hold target, which is why unbind
    // has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.iv_toolbar_back, "method 'onBack'");
    // DebouncingOnClickListener drops clicks that arrive before the main thread has finished with
    // the previous one, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onBack(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_minimum, "method 'onMinimum'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onMinimum(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_maximum, "method 'onMaximum'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onMaximum(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_average_over_last, "method 'onAverageOverLastClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onAverageOverLastClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_notification_limit, "method 'onNotificationLimitClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onNotificationLimitClicked(clickedView);
      }
    });
  }

  /**
   * Clears only the view fields so that the activity stops holding its views; the click listeners
   * set in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.rl_container = null;
    target.tv_toolbar_title = null;
    target.tv_minimum_data = null;
    target.tv_maximum_data = null;
    target.ctm_sb_calculate_avg = null;
    target.tv_calculate_temp_tip = null;
    target.tv_average_interval_label = null;
    target.tv_average_interval_value = null;
    target.tv_notification_limit_label = null;
    target.tv_notification_limit_value = null;
    target.tv_notificaton_limit_tip = null;
  }
}
