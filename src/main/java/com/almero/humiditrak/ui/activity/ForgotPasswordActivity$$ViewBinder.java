/*
 * Binds the forgot-password screen's container, title, email field and send button to the
 * activity's fields. It also attaches debounced click listeners that forward taps to onSend,
 * onBack, onContainer and onToolbar. unbind clears the four field references but leaves the
 * listeners in place.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;

public class ForgotPasswordActivity$$ViewBinder<T extends com.almero.humiditrak.ui.activity.ForgotPasswordActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rl_container, "field 'rl_container'");
    target.rl_container = finder.castView(view, R.id.rl_container, "field 'rl_container'");
    view = finder.findRequiredView(source, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    target.tv_toolbar_title = finder.castView(view, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
    view = finder.findRequiredView(source, R.id.et_email_address, "field 'et_email_address'");
    target.et_email_address = finder.castView(view, R.id.et_email_address, "field 'et_email_address'");
    // The send button is needed both as a field, because its enabled state and colour change
    // later, and as a click source.
    view = finder.findRequiredView(source, R.id.btn_send, "field 'btn_send' and method 'onSend'");
    target.btn_send = finder.castView(view, R.id.btn_send, "field 'btn_send'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSend(p0);
      }
    });
    // The back arrow, scroll area and toolbar are only looked up to attach listeners. No field is
    // assigned for them, so unbind has nothing to clear for these three.
    view = finder.findRequiredView(source, R.id.iv_toolbar_back, "method 'onBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBack(p0);
      }
    });
    // Tapping the scroll area outside the email field goes to onContainer, which drops the
    // keyboard and focus.
    view = finder.findRequiredView(source, R.id.ll_scroll, "method 'onContainer'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContainer(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_toolbar, "method 'onToolbar'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onToolbar(p0);
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.rl_container = null;
    target.tv_toolbar_title = null;
    target.et_email_address = null;
    target.btn_send = null;
  }
}
