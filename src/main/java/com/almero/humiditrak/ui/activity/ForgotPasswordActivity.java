/*
 * Runs the forgot-password screen, where the user types an email address and asks for a reset.
 * Every edit is passed to ForgotPasswordPresenter for validation, and a send from the button, the
 * IME send action or Enter hands the text to resetPassword. The activity registers itself as the
 * presenter's view. Through the ActionView callbacks it enables or disables the send button, or
 * shows the success message and closes. Tapping the scroll area or the toolbar hides the keyboard
 * and moves focus to the container.
 */
package com.almero.humiditrak.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.ralrovo.app.R;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.almero.humiditrak.ui.detail.ForgotPasswordPresenter;
import com.almero.humiditrak.ui.view.ActionView;
import com.almero.humiditrak.utils.DensityUtil;
import com.almero.humiditrak.utils.KeyBoardUtil;

public class ForgotPasswordActivity extends BaseActivity implements TextWatcher, TextView.OnEditorActionListener, ActionView {

    @Bind(R.id.rl_container)
   protected LinearLayout rl_container;

    @Bind(R.id.tv_toolbar_title)
    protected TextView tv_toolbar_title;

    @Bind(R.id.et_email_address)
    protected EditText et_email_address;

    @Bind(R.id.btn_send)
    protected Button btn_send;



    /**
     * Stays null until loadData runs. onTextChanged and onSend both dereference it, so loadData
     * must run before the first edit or tap.
     */
    ForgotPasswordPresenter presenter;

    @Override
    public void initViews() {
         setContentView(R.layout.activity_forgot_password);
    }

    @Override
    public void initData() {
         setupStatusBar();

        applyStatusBarPadding(rl_container);

        setTitleFromLabel(tv_toolbar_title);

        if(!isConnected()){
        }
    }

    @Override
    public void initListeners() {
        // The activity serves as both the text watcher and the editor-action listener for the
        // email field.
        et_email_address.addTextChangedListener(this);
        et_email_address.setOnEditorActionListener(this);
    }

    @Override
    public void onLoadingCancelled() {

    }

    @Override
    public void loadData() {
        presenter = new ForgotPasswordPresenter();
        presenter.setView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tv_toolbar_title.setFocusable(true);
        tv_toolbar_title.setFocusableInTouchMode(true);
    }

    @OnClick(R.id.iv_toolbar_back)
    protected void onBack(View v) {
        finishActivity();
    }

    @OnClick(R.id.btn_send)
    protected void onSend(View v) {
        KeyBoardUtil.hideKeyboard(et_email_address, ForgotPasswordActivity.this);
        // The raw field text is passed on untrimmed; surrounding spaces reach the presenter
        // unchanged.
        presenter.resetPassword(et_email_address.getEditableText().toString());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every change, deletions included, so validation always sees the full current
        // text.
        presenter.validateEmail( s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void openAdvancedSettings() {
        // Enables send and switches to the enabled text colour.
        btn_send.setEnabled(true);
        btn_send.setTextColor(DensityUtil.getColor(ForgotPasswordActivity.this, R.color.signup_button_enable_text));
    }

    @Override
    public void openSchedule() {
        // Disables send and restores the normal text colour, so taps on the button do nothing
        // until the text validates again.
        btn_send.setEnabled(false);
        btn_send.setTextColor(DensityUtil.getColor(ForgotPasswordActivity.this, R.color.signup_button_nor_text));
    }

    @Override
    public void openHistory() {
        // The success string is shown through showError, and then the screen closes.
        showError(R.string.send_success);
        finishActivity();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The soft keyboard's send action arrives with a null event, while a hardware Enter
        // arrives with one, so the null check is needed before reading the key code.
        if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            onSend(btn_send);
            handled = true;
        }
        // Returning true consumes the action, so the keyboard does not also apply its default
        // behaviour.
        return handled;
    }
    @OnClick(R.id.ll_scroll)
    protected void onContainer(View v) {
        // The keyboard is hidden using the tapped view's window token, and focus then moves to the
        // container so the email field loses it.
        KeyBoardUtil.hideKeyboardFromWindow(ForgotPasswordActivity.this, v.getWindowToken());
        rl_container.requestFocus();
        rl_container.requestFocusFromTouch();
    }
    @OnClick(R.id.rl_toolbar)
    protected void onToolbar(View v) {
        // Does the same as onContainer for taps on the toolbar.
        KeyBoardUtil.hideKeyboardFromWindow(ForgotPasswordActivity.this, v.getWindowToken());
        rl_container.requestFocus();
        rl_container.requestFocusFromTouch();
    }
}
