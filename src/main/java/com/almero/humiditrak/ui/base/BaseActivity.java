/*
 * Gives every screen a fixed start-up sequence, view binding tied to setContentView, and shared
 * helpers for navigation, status-bar layout, keyboard hiding, messages and a lazily built loading
 * dialog. BaseFragment forwards its BaseView calls to this activity, so fragments share its one
 * dialog and connectivity check. Subclasses must override initViews and initListeners; the other
 * hooks do nothing unless overridden.
 */
package com.almero.humiditrak.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import ralrovo.SystemManager;

import com.almero.humiditrak.ui.custom.LoadingDialog;
import com.almero.humiditrak.ui.view.BaseView;
import com.almero.humiditrak.utils.KeyBoardUtil;
import com.almero.humiditrak.utils.Permissions;

/**
 * Base of every screen. onCreate runs the hooks in order: setLayout and initViews (one of them
 * sets the content view, which binds the views), initState, initData, initListeners, loadData and
 * afterInit.
 */
public abstract class BaseActivity extends Activity implements View.OnFocusChangeListener, BaseView {

    /**
     * Whether Bluetooth may be used; the start-up checks clear it when it can't.
     */
    protected boolean bluetoothUsable = true;
    protected Permissions permissions;
    protected int statusBarColor = Color.TRANSPARENT;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any hook runs, so setLayout and every later hook can already use it.
        permissions = new Permissions(this);
        setLayout();
        initViews();
        initState();
        initData();
        initListeners();
        loadData();
        afterInit();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Binding only after the layout is set lets the hooks after setLayout and initViews find
        // their bound views; a screen that never calls setContentView stays unbound.
        super.setContentView(layoutResID);
        ButterKnife.bind(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing before the window goes away, then unbinds, and
        // calls super last.
        hideLoading();
        ButterKnife.unbind(this);
        super.onDestroy();
    }

    public void setLayout() {
    }

    public abstract void initViews();

    public void initState() {
    }

    public void initData() {
    }

    public abstract void initListeners();

    public void loadData() {
    }

    public void afterInit() {
    }

    public void onLoadingCancelled() {
    }

    public void onLoadingTimeout() {
    }

    protected void initExtra() {
    }

    /** Lays the content under a translucent status bar; applyStatusBarPadding moves it clear. */
    protected void setupStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    protected void applyStatusBarPadding(View container) {
        // Looks the height up by name among the platform's dimensions; when it is absent the
        // height is 0 and the padding stays as it was.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
        // Adds to the existing top padding, so each call adds again: 8 px of padding under a 24 px
        // bar becomes 32 px, and a second call makes 56.
        container.setPadding(container.getPaddingLeft(), container.getPaddingTop() + height,
                container.getPaddingRight(), container.getPaddingBottom());
    }

    protected void setTitleFromLabel(TextView title) {
        title.setText(getTitle());
    }

    protected void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    protected void openActivityForResult(Class<?> cls, int requestCode) {
        startActivityForResult(new Intent(this, cls), requestCode);
    }

    protected void openActivityWithExtras(Class<?> cls, Bundle extras) {
        startActivity(new Intent(this, cls).putExtras(extras));
    }

    protected void finishAndOpen(Class<?> cls) {
        openActivity(cls);
        finish();
    }

    protected void finishActivity() {
        finish();
    }

    protected void hideKeyboard(View view) {
        KeyBoardUtil.hideKeyboardFromWindow(this, view.getWindowToken());
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            hideKeyboard(view);
        }
    }

    /**
     * Online, with the SDK started: every screen's cloud and sensor work needs both.
     */
    @Override
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline rather than failing.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // SystemManager.shared() returning null is taken to mean the SDK has not started.
        return network != null && network.isConnected() && SystemManager.shared() != null;
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showError(int resId) {
        showMessage(getString(resId));
    }

    @Override
    public void showLoading() {
        showProgress();
    }

    protected void showProgress() {
        // The dialog is built once and reused; its cancel listener passes a cancel by the user to
        // onLoadingCancelled.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setOnCancelListener(dialog -> onLoadingCancelled());
        }
        // Skipped while the dialog is already showing, so repeated calls don't stack, and while
        // the screen is finishing.
        if (!loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.showLoading(false);
        }
    }

    @Override
    public void hideLoading() {
        // Does nothing before the first showLoading or once the dialog is closed, so onDestroy can
        // call it unconditionally.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
