/*
 * Fills HeaderViewHolder's date text field from the view whose id is impact_date, throwing if it
 * is absent, and clears it on unbind.
 */
package com.almero.humiditrak.ui.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.ralrovo.app.R;

public class ImpactIncidentListAdapter$HeaderViewHolder$$ViewBinder<T extends ImpactIncidentListAdapter.HeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.impact_date, "field 'tv_impact_date'");
    target.tv_impact_date = finder.castView(view, R.id.impact_date, "field 'tv_impact_date'");
  }

  @Override public void unbind(T target) {
    target.tv_impact_date = null;
  }
}
