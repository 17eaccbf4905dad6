/*
 * Connects DetailsActivity to its inflated layout. bind looks up each view by resource id through
 * ButterKnife's Finder, casts it into the matching activity field, and attaches click listeners
 * that forward to the activity's handler methods; unbind later clears those fields. Every lookup
 * is required, so bind only works once the layout holding all these ids exists. Each handler is
 * called on the captured target, so the activity's fields and methods named here must keep these
 * exact names and compatible types.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;

/**
 * The type parameter lets the same binder serve DetailsActivity or any subclass, since it only
 * touches fields and methods declared on DetailsActivity.
 */
public class DetailsActivity$$ViewBinder<T extends com.almero.humiditrak.ui.activity.DetailsActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the object the Finder searches for views. Each lookup uses findRequiredView, so a
   * layout lacking any of these ids stops binding with an error naming the quoted field or method,
   * instead of leaving a null field behind.
   */
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // castView converts the found View to the field's declared type; if the layout uses another
    // widget class for this id, binding fails here with the quoted description rather than later
    // on first use.
    view = finder.findRequiredView(source, R.id.rl_container, "field 'rl_container'");
    target.rl_container = finder.castView(view, R.id.rl_container, "field 'rl_container'");
    view = finder.findRequiredView(source, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    target.tv_toolbar_title = finder.castView(view, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    // The avatar view is both stored in a field and given a click listener, so its description
    // names both, and the listener goes on the same View object just cast into the field.
    view = finder.findRequiredView(source, R.id.ctm_cirle_image_view_avatar, "field 'ctm_cirle_image_view_avatar' and method 'onAvatar'");
    target.ctm_cirle_image_view_avatar = finder.castView(view, R.id.ctm_cirle_image_view_avatar, "field 'ctm_cirle_image_view_avatar'");
    // ButterKnife's DebouncingOnClickListener ignores further clicks, on this or any other view
    // bound this way, until it re-enables itself on the main thread after a handled click, so a
    // fast double tap calls the handler once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onAvatar(v);
        }
      });
    // The numbered container, title and value fields are bound one by one; in DetailsActivity the
    // value number picks the metadata key a row is saved under, value2 under METADATA1 and so on.
    view = finder.findRequiredView(source, R.id.container1, "field 'container1'");
    target.container1 = finder.castView(view, R.id.container1, "field 'container1'");
    view = finder.findRequiredView(source, R.id.container2, "field 'container2'");
    target.container2 = finder.castView(view, R.id.container2, "field 'container2'");
    view = finder.findRequiredView(source, R.id.container3, "field 'container3'");
    target.container3 = finder.castView(view, R.id.container3, "field 'container3'");
    view = finder.findRequiredView(source, R.id.container4, "field 'container4'");
    target.container4 = finder.castView(view, R.id.container4, "field 'container4'");
    view = finder.findRequiredView(source, R.id.container5, "field 'container5'");
    target.container5 = finder.castView(view, R.id.container5, "field 'container5'");
    view = finder.findRequiredView(source, R.id.container6, "field 'container6'");
    target.container6 = finder.castView(view, R.id.container6, "field 'container6'");
    view = finder.findRequiredView(source, R.id.title1, "field 'title1'");
    target.title1 = finder.castView(view, R.id.title1, "field 'title1'");
    view = finder.findRequiredView(source, R.id.title2, "field 'title2'");
    target.title2 = finder.castView(view, R.id.title2, "field 'title2'");
    view = finder.findRequiredView(source, R.id.title3, "field 'title3'");
    target.title3 = finder.castView(view, R.id.title3, "field 'title3'");
    view = finder.findRequiredView(source, R.id.title4, "field 'title4'");
    target.title4 = finder.castView(view, R.id.title4, "field 'title4'");
    view = finder.findRequiredView(source, R.id.title5, "field 'title5'");
    target.title5 = finder.castView(view, R.id.title5, "field 'title5'");
    view = finder.findRequiredView(source, R.id.title6, "field 'title6'");
    target.title6 = finder.castView(view, R.id.title6, "field 'title6'");
    // Only value1, value4, value5 and value6 get click handlers; value2 and value3 are bound as
    // fields only, so a callOnClick on them reaches no handler set here.
    view = finder.findRequiredView(source, R.id.value1, "field 'value1' and method 'onVal1Clicked'");
    target.value1 = finder.castView(view, R.id.value1, "field 'value1'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onVal1Clicked(v);
        }
      });
    view = finder.findRequiredView(source, R.id.value2, "field 'value2'");
    target.value2 = finder.castView(view, R.id.value2, "field 'value2'");
    view = finder.findRequiredView(source, R.id.value3, "field 'value3'");
    target.value3 = finder.castView(view, R.id.value3, "field 'value3'");
    view = finder.findRequiredView(source, R.id.value4, "field 'value4' and method 'onVal4clicked'");
    target.value4 = finder.castView(view, R.id.value4, "field 'value4'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onVal4clicked(v);
        }
      });
    view = finder.findRequiredView(source, R.id.value5, "field 'value5' and method 'onVal5clicked'");
    target.value5 = finder.castView(view, R.id.value5, "field 'value5'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onVal5clicked(v);
        }
      });
    view = finder.findRequiredView(source, R.id.value6, "field 'value6' and method 'onVal6Clicked'");
    target.value6 = finder.castView(view, R.id.value6, "field 'value6'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onVal6Clicked(v);
        }
      });
    // et_sensor_name and the two tip text views are plain fields; their focus and editor listeners
    // are attached by the activity itself, not here.
    view = finder.findRequiredView(source, R.id.et_sensor_name, "field 'et_sensor_name'");
    target.et_sensor_name = finder.castView(view, R.id.et_sensor_name, "field 'et_sensor_name'");
    view = finder.findRequiredView(source, R.id.tv_set_low_battery_level_tips, "field 'tv_set_low_battery_level_tips'");
    target.tv_set_low_battery_level_tips = finder.castView(view, R.id.tv_set_low_battery_level_tips, "field 'tv_set_low_battery_level_tips'");
    view = finder.findRequiredView(source, R.id.tv_impact_alert_settings_tips, "field 'tv_impact_alert_settings_tips'");
    target.tv_impact_alert_settings_tips = finder.castView(view, R.id.tv_impact_alert_settings_tips, "field 'tv_impact_alert_settings_tips'");
    // From here on the views are looked up only to attach a listener and are not kept in fields,
    // so unbind has nothing to clear for them; they are still required, so each id must exist in
    // the layout.
    view = finder.findRequiredView(source, R.id.iv_toolbar_back, "method 'onBack'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onBack(v);
        }
      });
    view = finder.findRequiredView(source, R.id.ll_scroll, "method 'onScroll'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onScroll(v);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_toolbar, "method 'onToolbar'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onToolbar(v);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_set_temperature, "method 'onSetTemperature'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onSetTemperature(v);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_set_humidity, "method 'onSetHumidity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onSetHumidity(v);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_set_low_battery_level, "method 'onSetLowBatteryLevel'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onSetLowBatteryLevel(v);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_impact_alert_settings, "method 'onImpactAlertSettings'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onImpactAlertSettings(v);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_restore_recommended_defaults, "method 'onRestoreRecommendedDefaults'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onRestoreRecommendedDefaults(v);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_delete, "method 'onDelete'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onDelete(v);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_reconnect, "method 'onReconnect'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onReconnect(v);
        }
      });
  }

  /**
   * Clears the 24 view fields set in bind so the activity stops holding them; the 15 click
   * listeners attached in bind stay on their views.
   */
  @Override
  public void unbind(T target) {
    target.rl_container = null;
    target.tv_toolbar_title = null;
    target.ctm_cirle_image_view_avatar = null;
    target.container1 = null;
    target.container2 = null;
    target.container3 = null;
    target.container4 = null;
    target.container5 = null;
    target.container6 = null;
    target.title1 = null;
    target.title2 = null;
    target.title3 = null;
    target.title4 = null;
    target.title5 = null;
    target.title6 = null;
    target.value1 = null;
    target.value2 = null;
    target.value3 = null;
    target.value4 = null;
    target.value5 = null;
    target.value6 = null;
    target.et_sensor_name = null;
    target.tv_set_low_battery_level_tips = null;
    target.tv_impact_alert_settings_tips = null;
  }
}
