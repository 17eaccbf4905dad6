/*
 * Connects ImpactIncidentActivity's three annotated view fields to views in the source that
 * ButterKnife supplies, and routes back-arrow clicks to onBack through a debounced listener.
 * unbind clears the same three fields.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;

public class ImpactIncidentActivity$$ViewBinder<T extends ImpactIncidentActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.rl_container, "field 'rl_container'");
        target.rl_container = finder.castView(view, R.id.rl_container, "field 'rl_container'");
        view = (View) finder.findRequiredView(source, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
        target.tv_toolbar_title = finder.castView(view, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
        view = (View) finder.findRequiredView(source, R.id.lv_impact_incident, "field 'lv_impact_incident'");
        target.lv_impact_incident = finder.castView(view, R.id.lv_impact_incident, "field 'lv_impact_incident'");
        // The back arrow is not stored, only given a listener. A missing id fails the bind in the
        // same way as the fields above.
        view = (View) finder.findRequiredView(source, R.id.iv_toolbar_back, "method 'onBack'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBack(v);
            }
        });
    }

    @Override
    public void unbind(T target) {
        // The click listener set in bind stays on its view.
        target.rl_container = null;
        target.tv_toolbar_title = null;
        target.lv_impact_incident = null;
    }
}
