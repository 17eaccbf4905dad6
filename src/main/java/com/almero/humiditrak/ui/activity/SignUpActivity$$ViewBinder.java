/*
 * Connects SignUpActivity's annotated fields and click handlers to views in the activity's layout.
 * bind looks up each required view by its id, casts it to the field's declared type and stores it
 * on the target, then attaches click listeners to four views that call onDone, onBack, onScroll
 * and onToolbar. unbind later clears the nine stored references. bind must run after the layout is
 * set, because ButterKnife raises an error for any required view it cannot find.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;

public class SignUpActivity$$ViewBinder<T extends SignUpActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each quoted description names the field or method that needs the view, and ButterKnife
        // puts it in the error raised when the id is missing or the view has the wrong type.
        view = finder.findRequiredView(source, R.id.rl_container, "field 'rl_container'");
        target.rl_container = finder.castView(view, R.id.rl_container, "field 'rl_container'");
        view = finder.findRequiredView(source, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
        target.tv_toolbar_title = finder.castView(view, R.id.tv_toolbar_title, "field 'tv_toolbar_title'");
        view = finder.findRequiredView(source, R.id.et_first_name, "field 'et_first_name'");
        target.et_first_name = finder.castView(view, R.id.et_first_name, "field 'et_first_name'");
        view = finder.findRequiredView(source, R.id.et_last_name, "field 'et_last_name'");
        target.et_last_name = finder.castView(view, R.id.et_last_name, "field 'et_last_name'");
        view = finder.findRequiredView(source, R.id.et_email, "field 'et_email'");
        target.et_email = finder.castView(view, R.id.et_email, "field 'et_email'");
        view = finder.findRequiredView(source, R.id.et_password, "field 'et_password'");
        target.et_password = finder.castView(view, R.id.et_password, "field 'et_password'");
        view = finder.findRequiredView(source, R.id.et_confirm_password, "field 'et_confirm_password'");
        target.et_confirm_password = finder.castView(view, R.id.et_confirm_password, "field 'et_confirm_password'");
        view = finder.findRequiredView(source, R.id.chk_terms, "field 'chk_terms'");
        target.chk_terms = finder.castView(view, R.id.chk_terms, "field 'chk_terms'");
        // The btn_done view serves both the field and the onDone handler, so one lookup feeds both
        // and its description names both.
        view = finder.findRequiredView(source, R.id.btn_done, "field 'btn_done' and method 'onDone'");
        target.btn_done = finder.castView(view, R.id.btn_done, "field 'btn_done'");
        // DebouncingOnClickListener lets only the first of a burst of rapid clicks through, so
        // taps that land before it re-arms are dropped instead of repeating the handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onDone(clickedView);
            }
        });
        // The back icon, scroll area and toolbar are bound only for clicks, so no field keeps them
        // and unbind has nothing to clear for them.
        view = finder.findRequiredView(source, R.id.iv_toolbar_back, "method 'onBack'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onBack(clickedView);
            }
        });
        view = finder.findRequiredView(source, R.id.ll_scroll, "method 'onScroll'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onScroll(clickedView);
            }
        });
        view = finder.findRequiredView(source, R.id.rl_toolbar, "method 'onToolbar'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onToolbar(clickedView);
            }
        });
    }

    /**
     * unbind nulls only the field references; the click listeners set in bind stay attached to
     * their views.
     */
    @Override
    public void unbind(T target) {
        target.rl_container = null;
        target.tv_toolbar_title = null;
        target.et_first_name = null;
        target.et_last_name = null;
        target.et_email = null;
        target.et_password = null;
        target.et_confirm_password = null;
        target.chk_terms = null;
        target.btn_done = null;
    }
}
