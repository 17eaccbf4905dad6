/*
 * Fills RowViewHolder's time text, magnitude text and row layout fields from the row view given as
 * source, looking each up by id and throwing if one is missing. unbind sets all three back to
 * null.
 */
package com.almero.humiditrak.ui.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.ralrovo.app.R;

public class ImpactIncidentListAdapter$RowViewHolder$$ViewBinder<T extends ImpactIncidentListAdapter.RowViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_impact_time, "field 'tv_impact_time'");
    target.tv_impact_time = finder.castView(view, R.id.tv_impact_time, "field 'tv_impact_time'");
    view = finder.findRequiredView(source, R.id.tv_impact_g_value, "field 'tv_impact_g_value'");
    target.tv_impact_g_value = finder.castView(view, R.id.tv_impact_g_value, "field 'tv_impact_g_value'");
    // impact_row is cast to the holder's RelativeLayout field, which the adapter uses to colour
    // alternate rows.
    view = finder.findRequiredView(source, R.id.impact_row, "field 'impact_row'");
    target.impact_row = finder.castView(view, R.id.impact_row, "field 'impact_row'");
  }

  @Override public void unbind(T target) {
    target.tv_impact_time = null;
    target.tv_impact_g_value = null;
    target.impact_row = null;
  }
}
