/*
 * Login screen that sends the typed email and password to a LoginPresenter and reacts to its
 * PairActionView callbacks. The layout is set in initViews, the fields are filled in initData,
 * keyboard submit is wired in initListeners, and the presenter is created in loadData. The Login
 * button, the keyboard Go/Enter action and a completed sign-up all lead to presenter.login. A
 * successful setup opens MyInstrumentActivity and a cancelled one asks for Bluetooth.
 */
package com.almero.humiditrak.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.ralrovo.app.R;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.almero.humiditrak.ui.detail.LoginPresenter;
import com.almero.humiditrak.ui.view.PairActionView;
import com.almero.humiditrak.utils.Common;
import com.almero.humiditrak.utils.KeyBoardUtil;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends BaseActivity implements TextView.OnEditorActionListener, PairActionView {

    /**
     * Request code for the sign-up screen, matched in onActivityResult to read back the new
     * account's credentials.
     */
    public static final int EMAIL_REQUEST = 2;
    // UI references.
    @Bind(R.id.rl_container)
    protected LinearLayout rl_container;
    @Bind(R.id.ll_scroll)
    protected LinearLayout ll_scroll;
    @Bind(R.id.iv_logo)
    protected ImageView iv_logo;
    @Bind(R.id.et_email_address)
    protected EditText et_email_address;
    @Bind(R.id.et_password)
    protected EditText et_password;
    @Bind(R.id.tv_forgot_password)
    protected TextView tv_forgot_password;


    private LoginPresenter presenter;


    @Override
    public void initViews() {
        setContentView(R.layout.activity_login);
    }

    @Override
    public void initData() {
        setupStatusBar();
        // Needs rl_container already bound, so this must run after the views are bound to the
        // layout set in initViews.
        applyStatusBarPadding(rl_container);
        getWindow().setBackgroundDrawableResource(R.mipmap.ralrovo_login750);


        // Prefills both fields with fixed values only when analytics is off and mock mode is on,
        // so normal builds start with empty fields.
        if (!AppSettings.analyticsEnabled && AppSettings.mockMode) {
            et_email_address.setText("tester@mail.example");
            et_password.setText("PASSWORD_PLACEHOLDER");
        }

        if (isConnected()) {
            initExtra();
        }

    }

    @Override
    public void initListeners() {
        et_password.setOnEditorActionListener(this);
    }

    @Override
    public void loadData() {
        // onLogin and the sign-up result both call presenter.login, so a login attempt before this
        // point would dereference null.
        presenter = new LoginPresenter();
        presenter.attachView(this, this);
    }

    @Override
    public void onLoadingCancelled() {
    }

    @OnClick(R.id.btn_login)
    protected void onLogin() {
        // Text is passed as typed, with no trimming or empty check here, so any validation is left
        // to the presenter.
        KeyBoardUtil.hideKeyboard(et_password, this);
        presenter.login(et_email_address.getEditableText().toString(), et_password.getEditableText().toString());
    }

    @OnClick(R.id.btn_sign_up)
    protected void onSignUp(View view) {
        openActivityForResult(SignUpActivity.class, EMAIL_REQUEST);
    }

    @OnClick(R.id.tv_forgot_password)
    protected void onForgot(View view) {
        openActivity(ForgotPasswordActivity.class);
    }

    @Override
    public void startSetup() {
        // Closes the login screen while opening the instrument screen, so back does not return
        // here.
        finishAndOpen(MyInstrumentActivity.class);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Either the IME Go action or an Enter key event submits, and returning true consumes it
        // so the keyboard does not handle it as well.
        if (actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            result = true;
            onLogin();
        }

        return result;
    }

    @OnClick(R.id.ll_scroll)
    protected void onScroll(View view) {
        // Tapping the background hides the keyboard and moves focus to the container, so neither
        // text field keeps the cursor.
        KeyBoardUtil.hideKeyboardFromWindow(this, view.getWindowToken());
        rl_container.requestFocus();
        rl_container.requestFocusFromTouch();
    }

    @Override
    public void cancelSetup() {
        Common.requestBluetoothEnable(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        switch (requestCode) {
            // Request code 1 retries the login on RESULT_OK, otherwise it shows the bluetooth_note
            // message.
            case 1:
                if (resultCode == RESULT_OK) {
                    onLogin();
                } else {
                    showError(R.string.bluetooth_note);
                }
                break;
            case EMAIL_REQUEST:
                // Both extras must be non-empty, so a cancelled sign-up (null data) or a partial
                // result leaves the fields untouched. Unlike onLogin, this path does not hide the
                // keyboard first.
                if (data != null && !TextUtils.isEmpty(data.getStringExtra("EMAIL")) && !TextUtils.isEmpty(data.getStringExtra("PASSWORD"))) {
                    et_email_address.setText(data.getStringExtra("EMAIL"));
                    et_password.setText(data.getStringExtra("PASSWORD"));
                    presenter.login(et_email_address.getEditableText().toString(), et_password.getEditableText().toString());
                }
                break;
            default:
                break;
        }
    }

}
