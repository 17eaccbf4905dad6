/*
 * Wires the login layout's views into LoginActivity's fields and routes clicks to its handlers.
 * bind runs once per target: each view is looked up by id, cast into its field where one is
 * declared, and given a click listener that calls the matching method. unbind clears only the view
 * fields and leaves the listeners on the views. The sign-up and login buttons get listeners but no
 * fields.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;

public class LoginActivity$$ViewBinder<T extends com.almero.humiditrak.ui.activity.LoginActivity>
        implements ButterKnife.ViewBinder<T> {
    /**
     * findRequiredView throws with the given description if the id is missing from the layout, so
     * the layout must contain all seven ids before any field is set.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.rl_container, "field 'rl_container'");
        target.rl_container = finder.castView(view, R.id.rl_container, "field 'rl_container'");
        view = finder.findRequiredView(source, R.id.ll_scroll, "field 'll_scroll' and method 'onScroll'");
        target.ll_scroll = finder.castView(view, R.id.ll_scroll, "field 'll_scroll'");
        // ButterKnife's debouncing listener drops a click that arrives while an earlier one is
        // still being handled, so a double tap cannot run the handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onScroll(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.iv_logo, "field 'iv_logo'");
        target.iv_logo = finder.castView(view, R.id.iv_logo, "field 'iv_logo'");
        view = finder.findRequiredView(source, R.id.et_email_address, "field 'et_email_address'");
        target.et_email_address = finder.castView(view, R.id.et_email_address, "field 'et_email_address'");
        view = finder.findRequiredView(source, R.id.et_password, "field 'et_password'");
        target.et_password = finder.castView(view, R.id.et_password, "field 'et_password'");
        view = finder.findRequiredView(source, R.id.tv_forgot_password, "field 'tv_forgot_password' and method 'onForgot'");
        target.tv_forgot_password = finder.castView(view, R.id.tv_forgot_password, "field 'tv_forgot_password'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onForgot(p0);
            }
        });
        // The login handler takes no view argument, so the clicked view is ignored here, unlike
        // the other three handlers.
        view = finder.findRequiredView(source, R.id.btn_login, "method 'onLogin'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onLogin();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_sign_up, "method 'onSignUp'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onSignUp(p0);
            }
        });
    }

    /**
     * Nulling the fields lets the activity drop its view references, but any later use of these
     * fields after unbind will throw.
     */
    @Override public void unbind(T target) {
        target.rl_container = null;
        target.ll_scroll = null;
        target.iv_logo = null;
        target.et_email_address = null;
        target.et_password = null;
        target.tv_forgot_password = null;
    }
}
