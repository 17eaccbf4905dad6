/*
 * For every bound field, looks up the view by resource id in the given source, casts it to the
 * field's type and assigns it to the fragment. The two toolbar icons, the cancel text and the
 * retry text also get click listeners that forward to the fragment's handler methods. The cancel
 * and retry views are only wired to handlers and are never stored in fields. unbind clears the
 * stored fields again, and it must not run before bind if the fragment's views are to be usable.
 */
package com.almero.humiditrak.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;
import com.almero.humiditrak.ui.custom.waterwave.WaveView;

/**
 * Binds the views and click handlers of MyInstrumentBriefListFragment.
 */
public class MyInstrumentBriefListFragment$$ViewBinder<T extends com.almero.humiditrak.ui.fragment.MyInstrumentBriefListFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup uses findRequiredView, so an id that is absent from the inflated layout makes
   * bind fail; the quoted description names the field or method in that error.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.rl_container = finder.castView((View) finder.findRequiredView(source, R.id.rl_container, "field 'rl_container'"), R.id.rl_container, "field 'rl_container'");
    target.rl_content = finder.castView((View) finder.findRequiredView(source, R.id.rl_content, "field 'rl_content'"), R.id.rl_content, "field 'rl_content'");
    target.tv_toolbar_title = finder.castView((View) finder.findRequiredView(source, R.id.tv_toolbar_title, "field 'tv_toolbar_title'"), R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    // One reused local holds the raw View, because both the cast for the field and the click
    // listener need it; the same variable is later reused for tv_cancel and tv_retry.
    View view;
    view = finder.findRequiredView(source, R.id.iv_toolbar_left, "field 'iv_toolbar_left' and method 'onToolbarLeft'");
    target.iv_toolbar_left = finder.castView(view, R.id.iv_toolbar_left, "field 'iv_toolbar_left'");
    // DebouncingOnClickListener suppresses a repeat click that arrives before the main thread has
    // finished with the previous one, so a double tap does not call the handler twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view) {
          target.onToolbarLeft(view);
        }
      });
    final View view1;
    view1 = finder.findRequiredView(source, R.id.iv_toolbar_right, "field 'iv_toolbar_right' and method 'onToolbarRight'");
    target.iv_toolbar_right = finder.castView(view1, R.id.iv_toolbar_right, "field 'iv_toolbar_right'");
    view1.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view) {
          target.onToolbarRight(view);
        }
      });
    target.rl_connect_wave = finder.castView((View) finder.findRequiredView(source, R.id.rl_connect_wave, "field 'rl_connect_wave'"), R.id.rl_connect_wave, "field 'rl_connect_wave'");
    target.rl_connect_succeeded = finder.castView((View) finder.findRequiredView(source, R.id.rl_connect_succeeded, "field 'rl_connect_succeeded'"), R.id.rl_connect_succeeded, "field 'rl_connect_succeeded'");
    target.rl_connect_failed = finder.castView((View) finder.findRequiredView(source, R.id.rl_connect_failed, "field 'rl_connect_failed'"), R.id.rl_connect_failed, "field 'rl_connect_failed'");
    target.rl_instrument_brief_list = finder.castView((View) finder.findRequiredView(source, R.id.rl_instrument_brief_list, "field 'rl_instrument_brief_list'"), R.id.rl_instrument_brief_list, "field 'rl_instrument_brief_list'");
    target.ctm_connect_wave = finder.castView((View) finder.findRequiredView(source, R.id.ctm_connect_wave, "field 'ctm_connect_wave'"), R.id.ctm_connect_wave, "field 'ctm_connect_wave'");
    target.lv_instrument_list = finder.castView((View) finder.findRequiredView(source, R.id.lv_instrument_list, "field 'lv_instrument_list'"), R.id.lv_instrument_list, "field 'lv_instrument_list'");
    // tv_cancel has no matching field, only a handler, so unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.tv_cancel, "method 'onFailCancel'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view) {
          target.onFailCancel(view);
        }
      });
    view = finder.findRequiredView(source, R.id.tv_retry, "method 'onFailRetry'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view) {
          target.onFailRetry(view);
        }
      });
  }

  /**
   * Only the field references are cleared; the click listeners set in bind stay attached to the
   * views, and those listeners still hold the target.
   */
  @Override public void unbind(T target) {
    target.rl_container = null;
    target.rl_content = null;
    target.tv_toolbar_title = null;
    target.iv_toolbar_left = null;
    target.iv_toolbar_right = null;
    target.rl_connect_wave = null;
    target.rl_connect_succeeded = null;
    target.rl_connect_failed = null;
    target.rl_instrument_brief_list = null;
    target.ctm_connect_wave = null;
    target.lv_instrument_list = null;
  }
}
