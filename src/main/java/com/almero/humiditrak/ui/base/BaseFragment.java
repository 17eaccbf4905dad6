/*
 * Gives the main screen's fragments a fixed view set-up sequence and forwards navigation,
 * status-bar, message and loading calls to the hosting activity, so they share its dialog and
 * connectivity check.
 */
package com.almero.humiditrak.ui.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

/**
 * Base of the main screen's fragments: onCreateView makes the view, binds it, then runs
 * initViews, initData and initListeners. The BaseView calls go to the host screen.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass inflates the view; binding to it before initViews gives that hook bound
        // fields.
        View view = createContentView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, view);
        initViews();
        initData();
        initListeners();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void initViews();

    public void initData() {
    }

    public abstract void initListeners();

    public void onLoadingCancelled() {
    }

    private BaseActivity host() {
        // Valid only while attached to a BaseActivity: any other host throws ClassCastException,
        // and a detached fragment gets null, so each forward below then fails with
        // NullPointerException.
        return (BaseActivity) getActivity();
    }

    protected void setupContainer(View container) {
        // Makes the whole host window's status bar translucent; adjustContainer then pads the
        // given view clear of it.
        host().setupStatusBar();
    }

    protected void adjustContainer(View container) {
        host().applyStatusBarPadding(container);
    }

    protected void openActivity(Class<?> cls) {
        host().openActivity(cls);
    }

    protected void openActivityWithExtras(Class<?> cls, Bundle extras) {
        host().openActivityWithExtras(cls, extras);
    }

    protected void finishAndOpen(Class<?> cls) {
        host().finishAndOpen(cls);
    }

    public boolean isConnected() {
        return host().isConnected();
    }

    public void showMessage(String message) {
        host().showMessage(message);
    }

    public void showError(int resId) {
        host().showError(resId);
    }

    public void showLoading() {
        host().showLoading();
    }

    public void hideLoading() {
        host().hideLoading();
    }
}
