/*
 * Connects ImpactAlertSettingsActivity's annotated fields and click handlers to views found in the
 * source that ButterKnife passes in. bind looks up seven views and assigns each one to its target
 * field. It then attaches debounced click listeners that forward to onBack and onMinimum. unbind
 * clears the same seven fields.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;

public class ImpactAlertSettingsActivity$$ViewBinder<T extends ImpactAlertSettingsActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the quoted description when an id is missing from the
        // layout, so every id here must exist in the bound layout. castView then casts the found
        // view to the field's declared type.
        view = (View) finder.findRequiredView(source, R.id.rl_container, "field 'rl_container'");
        target.rl_container = finder.castView(view, R.id.rl_container, "field 'rl_container'");
        view = (View) finder.findRequiredView(source, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
        target.tv_toolbar_title = finder.castView(view, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
        view = (View) finder.findRequiredView(source, R.id.tv_impact, "field 'tv_impact'");
        target.tv_impact = finder.castView(view, R.id.tv_impact, "field 'tv_impact'");
        view = (View) finder.findRequiredView(source, R.id.tv_impact_tip, "field 'tv_impact_tip'");
        target.tv_impact_tip = finder.castView(view, R.id.tv_impact_tip, "field 'tv_impact_tip'");
        view = (View) finder.findRequiredView(source, R.id.ctm_sb_impact, "field 'ctm_sb_impact'");
        target.ctm_sb_impact = finder.castView(view, R.id.ctm_sb_impact, "field 'ctm_sb_impact'");
        view = (View) finder.findRequiredView(source, R.id.tv_minimum, "field 'tv_minimum'");
        target.tv_minimum = finder.castView(view, R.id.tv_minimum, "field 'tv_minimum'");
        view = (View) finder.findRequiredView(source, R.id.tv_minimum_data, "field 'tv_minimum_data'");
        target.tv_minimum_data = finder.castView(view, R.id.tv_minimum_data, "field 'tv_minimum_data'");
        // The back arrow and the minimum row are not stored; they only get listeners.
        // DebouncingOnClickListener ignores extra clicks that arrive in quick succession, which
        // stops a double tap from running the handler twice.
        view = (View) finder.findRequiredView(source, R.id.iv_toolbar_back, "method 'onBack'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBack(v);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.rl_minimum, "method 'onMinimum'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onMinimum(v);
            }
        });
    }

    @Override
    public void unbind(T target) {
        // Only the fields are cleared. The click listeners set in bind stay on their views and
        // still hold the target.
        target.rl_container = null;
        target.tv_toolbar_title = null;
        target.tv_impact = null;
        target.tv_impact_tip = null;
        target.ctm_sb_impact = null;
        target.tv_minimum = null;
        target.tv_minimum_data = null;
    }
}
