/*
 * Connects SetHumidityAlertActivity's layout to its view fields and click handlers. bind looks up
 * each required view by resource id and casts it into the matching field. It then attaches
 * debounced click listeners to five views, each calling one handler on the activity. unbind later
 * clears the eleven view fields. The binder assigns protected fields and calls protected methods
 * directly, so it must stay in the activity's package.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;
import com.kyleduo.switchbutton.SwitchButton;

public class SetHumidityAlertActivity$$ViewBinder<T extends com.almero.humiditrak.ui.activity.SetHumidityAlertActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, so only the field assignments keep references to the
    // views.
    View view;
    // findRequiredView throws if the id is absent from source and names the description string in
    // its message. A layout that lacks any of these views therefore fails during bind rather than
    // later with a null field.
    view = finder.findRequiredView(source, R.id.rl_container, "field 'rl_container'");
    // castView converts the found view to the field's declared type, and a type mismatch fails
    // here with the same description.
    target.rl_container = finder.castView(view, R.id.rl_container, "field 'rl_container'");
    view = finder.findRequiredView(source, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    target.tv_toolbar_title = finder.castView(view, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    view = finder.findRequiredView(source, R.id.tv_minimum_data, "field 'tv_minimum_data'");
    target.tv_minimum_data = finder.castView(view, R.id.tv_minimum_data, "field 'tv_minimum_data'");
    view = finder.findRequiredView(source, R.id.tv_maximum_data, "field 'tv_maximum_data'");
    target.tv_maximum_data = finder.castView(view, R.id.tv_maximum_data, "field 'tv_maximum_data'");
    view = finder.findRequiredView(source, R.id.ctm_sb_calculate_avg, "field 'ctm_sb_calculate_avg'");
    target.ctm_sb_calculate_avg = finder.castView(view, R.id.ctm_sb_calculate_avg, "field 'ctm_sb_calculate_avg'");
    view = finder.findRequiredView(source, R.id.tv_calculate_humi_tip, "field 'tv_calculate_humi_tip'");
    target.tv_calculate_humi_tip = finder.castView(view, R.id.tv_calculate_humi_tip, "field 'tv_calculate_humi_tip'");
    view = finder.findRequiredView(source, R.id.tv_average_interval_label, "field 'tv_average_interval_label'");
    target.tv_average_interval_label = finder.castView(view, R.id.tv_average_interval_label, "field 'tv_average_interval_label'");
    view = finder.findRequiredView(source, R.id.tv_average_interval_value, "field 'tv_average_interval_value'");
    target.tv_average_interval_value = finder.castView(view, R.id.tv_average_interval_value, "field 'tv_average_interval_value'");
    view = finder.findRequiredView(source, R.id.tv_notification_limit_label, "field 'tv_notification_limit_label'");
    target.tv_notification_limit_label = finder.castView(view, R.id.tv_notification_limit_label, "field 'tv_notification_limit_label'");
    view = finder.findRequiredView(source, R.id.tv_notification_limit_value, "field 'tv_notification_limit_value'");
    target.tv_notification_limit_value = finder.castView(view, R.id.tv_notification_limit_value, "field 'tv_notification_limit_value'");
    // The description uses the field name as the activity spells it, tv_notificaton_limit_tip,
    // even though the resource id spells it differently.
    view = finder.findRequiredView(source, R.id.tv_notification_limit_tip, "field 'tv_notificaton_limit_tip'");
    target.tv_notificaton_limit_tip = finder.castView(view, R.id.tv_notification_limit_tip, "field 'tv_notificaton_limit_tip'");
    // Views that only receive clicks get no field; they are fetched just to attach the listener.
    // DebouncingOnClickListener ignores further clicks until the main thread has handled the first
    // one, so a double tap does not run a handler such as onBack twice.
    view = finder.findRequiredView(source, R.id.iv_toolbar_back, "method 'onBack'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onBack(v);
        }
      });
    // The minimum and maximum rows call separate handlers, and each handler records which bound is
    // being edited before it opens the wheel.
    view = finder.findRequiredView(source, R.id.rl_minimum, "method 'onMinHumidity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onMinHumidity(v);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_maximum, "method 'onMaxHumidity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onMaxHumidity(v);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_average_over_last, "method 'onAverageOverLastClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onAverageOverLastClicked(v);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_notification_limit, "method 'onNotificationLimitClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onNotificationLimitClicked(v);
        }
      });
  }

  /**
   * Only the view fields are cleared here. The click listeners stay attached to their views, and
   * the rest of the activity's state is left as it is.
   */
  @Override
  public void unbind(T target) {
    target.rl_container = null;
    target.tv_toolbar_title = null;
    target.tv_minimum_data = null;
    target.tv_maximum_data = null;
    target.ctm_sb_calculate_avg = null;
    target.tv_calculate_humi_tip = null;
    target.tv_average_interval_label = null;
    target.tv_average_interval_value = null;
    target.tv_notification_limit_label = null;
    target.tv_notification_limit_value = null;
    target.tv_notificaton_limit_tip = null;
  }
}
