/*
 * Connects SettingsActivity to its inflated layout: bind finds four views by resource id and
 * stores them in the activity's fields, then attaches click listeners to nine more views that
 * forward each click to the matching activity handler. The Finder decides how views are looked up
 * from the source object. unbind reverses only the field assignments; the listeners stay attached
 * to their views. bind has to run after the layout is set, because every lookup here is required.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;

public class SettingsActivity$$ViewBinder<T extends SettingsActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView call fails with an error naming the quoted field or method when the id
   * is absent from the layout, so a removed or renamed view stops binding at that lookup instead
   * of leaving a null field behind.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rl_container, "field 'rl_container'");
    // castView converts the found View to the declared field type, here a LinearLayout; a layout
    // element of another type would fail at this cast.
    target.rl_container = finder.castView(view, R.id.rl_container, "field 'rl_container'");
    view = finder.findRequiredView(source, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    target.tv_toolbar_title = finder.castView(view, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    view = finder.findRequiredView(source, R.id.tv_set_low_battery_level_tips, "field 'tv_set_low_battery_level_tips'");
    target.tv_set_low_battery_level_tips = finder.castView(view, R.id.tv_set_low_battery_level_tips, "field 'tv_set_low_battery_level_tips'");
    view = finder.findRequiredView(source, R.id.tv_impact_alert_settings_tips, "field 'tv_impact_alert_settings_tips'");
    target.tv_impact_alert_settings_tips = finder.castView(view, R.id.tv_impact_alert_settings_tips, "field 'tv_impact_alert_settings_tips'");
    view = finder.findRequiredView(source, R.id.iv_toolbar_back, "method 'onBack'");
    // DebouncingOnClickListener suppresses rapid repeat taps, and every handler below is wrapped
    // the same way. Each handler receives the clicked view, which the activity later uses as the
    // anchor for its popup.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onBack(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_set_temperature, "method 'onSetTemperature'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onSetTemperature(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_set_humidity, "method 'onSetHumidity'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onSetHumidity(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_set_low_battery_level, "method 'onSetLowBatteryLevel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onSetLowBatteryLevel(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_set_impact_level, "method 'onSetImpactAlertLevel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onSetImpactAlertLevel(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_impact_alert_settings, "method 'onImpactAlertSettings'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onImpactAlertSettings(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_restore_recommended_defaults, "method 'onRestoreRecommendedDefaults'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onRestoreRecommendedDefaults(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_delete, "method 'onDelete'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onDelete(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_reconnect, "method 'onReconnect'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onReconnect(v);
      }
    });
  }

  /**
   * Clears the four bound fields so the activity no longer holds those views after unbinding; the
   * click listeners set in bind are not removed here.
   */
  @Override public void unbind(T target) {
    target.rl_container = null;
    target.tv_toolbar_title = null;
    target.tv_set_low_battery_level_tips = null;
    target.tv_impact_alert_settings_tips = null;
  }
}
