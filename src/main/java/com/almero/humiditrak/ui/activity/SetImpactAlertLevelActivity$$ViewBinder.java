/*
 * Connects the impact alert level screen's views to its activity. bind looks up four required
 * views by id and stores them in the activity's fields. It also attaches debounced click listeners
 * to the back icon and the minimum row, which forward to onBack and onMinimum. unbind clears only
 * those four fields; the click listeners stay on their views.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;

public class SetImpactAlertLevelActivity$$ViewBinder<T extends com.almero.humiditrak.ui.activity.SetImpactAlertLevelActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description when the id is absent from the activity's
    // layout, so every id used here must exist there.
    view = finder.findRequiredView(source, R.id.rl_container, "field 'rl_container'");
    target.rl_container = finder.castView(view, R.id.rl_container, "field 'rl_container'");
    view = finder.findRequiredView(source, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    target.tv_toolbar_title = finder.castView(view, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    view = finder.findRequiredView(source, R.id.tv_minimum, "field 'tv_minimum'");
    target.tv_minimum = finder.castView(view, R.id.tv_minimum, "field 'tv_minimum'");
    view = finder.findRequiredView(source, R.id.tv_minimum_data, "field 'tv_minimum_data'");
    target.tv_minimum_data = finder.castView(view, R.id.tv_minimum_data, "field 'tv_minimum_data'");
    view = finder.findRequiredView(source, R.id.iv_toolbar_back, "method 'onBack'");
    // DebouncingOnClickListener ignores a click that arrives before the previous one has been
    // handled, so a rapid double tap reaches onBack once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onBack(v);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_minimum, "method 'onMinimum'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.onMinimum(v);
        }
      });
  }

  @Override
  public void unbind(T target) {
    target.rl_container = null;
    target.tv_toolbar_title = null;
    target.tv_minimum = null;
    target.tv_minimum_data = null;
  }
}
