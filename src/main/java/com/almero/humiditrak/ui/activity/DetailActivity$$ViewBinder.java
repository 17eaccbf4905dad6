/*
 * Connects the views of a DetailActivity layout to the activity's fields and hooks the two toolbar
 * icons to its click handlers. bind looks each view up by resource id in source through the
 * Finder, casts it to the field's declared type and stores it on the target. unbind sets the same
 * fields back to null. bind needs the layout to be in place first, because every lookup is
 * required and fails on a missing id. unbind belongs to the point where the activity should stop
 * holding those views.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.ralrovo.app.R;

/**
 * Generic over T so DetailActivity and any subclass bind through the same code. The fields are
 * written directly, which works because the binder sits in the same package as the activity's
 * protected fields.
 */
public class DetailActivity$$ViewBinder<T extends com.almero.humiditrak.ui.activity.DetailActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup goes through findRequiredView, which fails with the given description when the id
   * is absent. A layout that lacks any one of these ids stops binding at that view, and the fields
   * after it stay unset.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, since each found view is only needed for the cast that
    // follows and, for the two toolbar icons, for attaching a listener.
    View view;
    view = finder.findRequiredView(source, R.id.rl_container, "field 'rl_container'");
    target.rl_container = finder.castView(view, R.id.rl_container, "field 'rl_container'");
    // The description names both the field and onBack because this same view also receives the
    // click listener set just below.
    view = finder.findRequiredView(source, R.id.iv_toolbar_left, "field 'iv_toolbar_left' and method 'onBack'");
    target.iv_toolbar_left = finder.castView(view, R.id.iv_toolbar_left, "field 'iv_toolbar_left'");
    // ButterKnife's DebouncingOnClickListener ignores further clicks until the current one has
    // been handled, so rapid taps on the back icon do not call onBack twice in a row.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View v
      ) {
        // The clicked view is passed on; onBack does not use it and finishes the activity.
        target.onBack(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    target.tv_toolbar_title = finder.castView(view, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    view = finder.findRequiredView(source, R.id.iv_toolbar_right, "field 'iv_toolbar_right' and method 'onToolbarRight'");
    target.iv_toolbar_right = finder.castView(view, R.id.iv_toolbar_right, "field 'iv_toolbar_right'");
    // Same debounced wiring for the right-hand icon, whose handler opens DetailsActivity.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View v
      ) {
        target.onToolbarRight(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rg_segment, "field 'rg_segment'");
    target.rg_segment = finder.castView(view, R.id.rg_segment, "field 'rg_segment'");
    view = finder.findRequiredView(source, R.id.ll_data_container, "field 'll_data_container'");
    target.ll_data_container = finder.castView(view, R.id.ll_data_container, "field 'll_data_container'");
    view = finder.findRequiredView(source, R.id.hsv_line_view_container, "field 'hsv_line_view_container'");
    target.hsv_line_view_container = finder.castView(view, R.id.hsv_line_view_container, "field 'hsv_line_view_container'");
    view = finder.findRequiredView(source, R.id.ctm_line_view_data, "field 'ctm_line_view_data'");
    target.ctm_line_view_data = finder.castView(view, R.id.ctm_line_view_data, "field 'ctm_line_view_data'");
    view = finder.findRequiredView(source, R.id.bsbtn_humidity, "field 'bsbtn_humidity'");
    target.bsbtn_humidity = finder.castView(view, R.id.bsbtn_humidity, "field 'bsbtn_humidity'");
    view = finder.findRequiredView(source, R.id.humi_temp_seperator, "field 'humi_temp_seperator'");
    target.humi_temp_seperator = finder.castView(view, R.id.humi_temp_seperator, "field 'humi_temp_seperator'");
    view = finder.findRequiredView(source, R.id.bsbtn_temperature, "field 'bsbtn_temperature'");
    target.bsbtn_temperature = finder.castView(view, R.id.bsbtn_temperature, "field 'bsbtn_temperature'");
    // The id is temp_impact_seperator while the field is humi_impact_seperator, the same pairing
    // as the @Bind on that field; renaming either side must keep the id and the field together.
    view = finder.findRequiredView(source, R.id.temp_impact_seperator, "field 'humi_impact_seperator'");
    target.humi_impact_seperator = finder.castView(view, R.id.temp_impact_seperator, "field 'humi_impact_seperator'");
    view = finder.findRequiredView(source, R.id.bsbtn_impact, "field 'bsbtn_impact'");
    target.bsbtn_impact = finder.castView(view, R.id.bsbtn_impact, "field 'bsbtn_impact'");
    view = finder.findRequiredView(source, R.id.tv_average, "field 'tv_average'");
    target.tv_average = finder.castView(view, R.id.tv_average, "field 'tv_average'");
    view = finder.findRequiredView(source, R.id.tv_average_value, "field 'tv_average_value'");
    target.tv_average_value = finder.castView(view, R.id.tv_average_value, "field 'tv_average_value'");
    view = finder.findRequiredView(source, R.id.tv_average_date, "field 'tv_average_date'");
    target.tv_average_date = finder.castView(view, R.id.tv_average_date, "field 'tv_average_date'");
    view = finder.findRequiredView(source, R.id.tv_high, "field 'tv_high'");
    target.tv_high = finder.castView(view, R.id.tv_high, "field 'tv_high'");
    view = finder.findRequiredView(source, R.id.tv_high_value, "field 'tv_high_value'");
    target.tv_high_value = finder.castView(view, R.id.tv_high_value, "field 'tv_high_value'");
    view = finder.findRequiredView(source, R.id.tv_high_date, "field 'tv_high_date'");
    target.tv_high_date = finder.castView(view, R.id.tv_high_date, "field 'tv_high_date'");
    view = finder.findRequiredView(source, R.id.tv_low, "field 'tv_low'");
    target.tv_low = finder.castView(view, R.id.tv_low, "field 'tv_low'");
    view = finder.findRequiredView(source, R.id.tv_low_value, "field 'tv_low_value'");
    target.tv_low_value = finder.castView(view, R.id.tv_low_value, "field 'tv_low_value'");
    view = finder.findRequiredView(source, R.id.tv_low_date, "field 'tv_low_date'");
    target.tv_low_date = finder.castView(view, R.id.tv_low_date, "field 'tv_low_date'");
    view = finder.findRequiredView(source, R.id.gl_bottom, "field 'gl_bottom'");
    target.gl_bottom = finder.castView(view, R.id.gl_bottom, "field 'gl_bottom'");
    view = finder.findRequiredView(source, R.id.lv_impact_list, "field 'lv_impact_list'");
    target.lv_impact_list = finder.castView(view, R.id.lv_impact_list, "field 'lv_impact_list'");
    view = finder.findRequiredView(source, R.id.rl_impact_container, "field 'rl_impact_container'");
    target.rl_impact_container = finder.castView(view, R.id.rl_impact_container, "field 'rl_impact_container'");
    view = finder.findRequiredView(source, R.id.tv_no_impacts, "field 'tv_no_impacts'");
    target.tv_no_impacts = finder.castView(view, R.id.tv_no_impacts, "field 'tv_no_impacts'");
    // The three segment buttons are bound last; their ids are the ones the rg_segment
    // checked-change listener in the activity switches on.
    view = finder.findRequiredView(source, R.id.rd_hourly, "field 'rd_hourly'");
    target.rd_hourly = finder.castView(view, R.id.rd_hourly, "field 'rd_hourly'");
    view = finder.findRequiredView(source, R.id.rd_daily, "field 'rd_daily'");
    target.rd_daily = finder.castView(view, R.id.rd_daily, "field 'rd_daily'");
    view = finder.findRequiredView(source, R.id.rd_monthly, "field 'rd_monthly'");
    target.rd_monthly = finder.castView(view, R.id.rd_monthly, "field 'rd_monthly'");
  }

  /**
   * Nulls every field that bind set, in the same order, so the activity no longer references the
   * views of that layout. The click listeners stay attached to the views themselves, and any
   * activity code that touches these fields afterwards sees null.
   */
  @Override public void unbind(T target) {
    target.rl_container = null;
    target.iv_toolbar_left = null;
    target.tv_toolbar_title = null;
    target.iv_toolbar_right = null;
    target.rg_segment = null;
    target.ll_data_container = null;
    target.hsv_line_view_container = null;
    target.ctm_line_view_data = null;
    target.bsbtn_humidity = null;
    target.humi_temp_seperator = null;
    target.bsbtn_temperature = null;
    target.humi_impact_seperator = null;
    target.bsbtn_impact = null;
    target.tv_average = null;
    target.tv_average_value = null;
    target.tv_average_date = null;
    target.tv_high = null;
    target.tv_high_value = null;
    target.tv_high_date = null;
    target.tv_low = null;
    target.tv_low_value = null;
    target.tv_low_date = null;
    target.gl_bottom = null;
    target.lv_impact_list = null;
    target.rl_impact_container = null;
    target.tv_no_impacts = null;
    target.rd_hourly = null;
    target.rd_daily = null;
    target.rd_monthly = null;
  }
}
