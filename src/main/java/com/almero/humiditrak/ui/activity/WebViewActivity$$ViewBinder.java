/*
 * Connects a WebViewActivity to its inflated layout. bind finds each required view by id in
 * source, casts it into the target's container, title and pull-to-refresh fields, and attaches a
 * debouncing listener on the back icon that calls onBack. unbind sets those three fields back to
 * null.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;

public class WebViewActivity$$ViewBinder<T extends WebViewActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rl_container, "field 'rl_container'");
    target.rl_container = finder.castView(view, R.id.rl_container, "field 'rl_container'");
    view = finder.findRequiredView(source, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    target.tv_toolbar_title = finder.castView(view, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    // castView returns the view as the target field's declared type, PullToRefreshWebView.
    view = finder.findRequiredView(source, R.id.ctm_prl_webview, "field 'ctm_prl_webview'");
    target.ctm_prl_webview = finder.castView(view, R.id.ctm_prl_webview, "field 'ctm_prl_webview'");
    // The back icon gets only a listener, with no field, so unbind leaves it alone.
    view = finder.findRequiredView(source, R.id.iv_toolbar_back, "method 'onBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBack(v);
      }
    });
  }

  @Override public void unbind(T target) {
    target.rl_container = null;
    target.tv_toolbar_title = null;
    target.ctm_prl_webview = null;
  }
}
