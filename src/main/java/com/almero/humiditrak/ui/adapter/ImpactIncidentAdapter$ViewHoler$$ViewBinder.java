/*
 * Fills ImpactIncidentAdapter.ViewHoler's text field from the row view given as source, throwing
 * if that id is missing, and sets it back to null on unbind.
 */
package com.almero.humiditrak.ui.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.ralrovo.app.R;

public class ImpactIncidentAdapter$ViewHoler$$ViewBinder<T extends ImpactIncidentAdapter.ViewHoler> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_impact_incident, "field 'tv_impact_incident'");
    target.tv_impact_incident = finder.castView(view, R.id.tv_impact_incident, "field 'tv_impact_incident'");
  }

  @Override public void unbind(T target) {
    target.tv_impact_incident = null;
  }
}
