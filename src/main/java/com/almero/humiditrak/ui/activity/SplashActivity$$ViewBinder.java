/*
 * Finds the splash image view by id in bind and stores it in iv_welcome_bg, which unbind clears
 * again; ButterKnife raises an error if the view is missing.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.ralrovo.app.R;

public class SplashActivity$$ViewBinder<T extends SplashActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.iv_welcome_bg, "field 'iv_welcome_bg'");
        target.iv_welcome_bg = finder.castView(view, R.id.iv_welcome_bg, "field 'iv_welcome_bg'");
    }

    @Override
    public void unbind(T target) {
        target.iv_welcome_bg = null;
    }
}
