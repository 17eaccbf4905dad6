/*
 * Shows a sign-up form with first and last name, email, password and confirm-password fields plus
 * a terms checkbox, and passes its contents to SignUpPresenter. The hooks below set the layout
 * (initViews), style the toolbar and link the terms text (initData), register listeners
 * (initListeners) and create the presenter (loadData). The listeners call the presenter, so
 * loadData must have run before any text, focus or checkbox event arrives. Every keystroke or
 * checkbox change sends the whole form for validation, and single fields are checked when they
 * lose focus. The TriActionView methods act on the screen: startScan and stopScan toggle the done
 * button, and openPairing returns the email and password to the caller and closes.
 */
package com.almero.humiditrak.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.textlink.span.builder.TextLink;
import com.textlink.span.builder.TextLinkBuilder;
import com.ralrovo.app.R;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.almero.humiditrak.ui.detail.SignUpPresenter;
import com.almero.humiditrak.ui.view.TriActionView;
import com.almero.humiditrak.utils.DensityUtil;
import com.almero.humiditrak.utils.KeyBoardUtil;

/**
 * Represents the sign up view
 * <p/>
 * Contains the sign up form; validation is delegated to the presenter
 */
public class SignUpActivity extends BaseActivity implements TextWatcher, TextView.OnEditorActionListener, TriActionView {
    @Bind(R.id.et_first_name) protected EditText et_first_name;
    @Bind(R.id.et_last_name) protected EditText et_last_name;
    @Bind(R.id.et_email) protected EditText et_email;
    @Bind(R.id.et_password) protected EditText et_password;
    @Bind(R.id.et_confirm_password) protected EditText et_confirm_password;
    @Bind(R.id.btn_done) protected Button btn_done;
    @Bind(R.id.chk_terms) protected CheckBox chk_terms;
    @Bind(R.id.rl_container) protected LinearLayout rl_container;
    @Bind(R.id.tv_toolbar_title) protected TextView tv_toolbar_title;
    /**
     * Created in loadData; every validation and the sign-up call go through it.
     */
    private SignUpPresenter presenter;

    /**
     * Each flag records whether its field held focus at its last focus event, so validation runs
     * only on a real loss of focus and not on a loss event for a field that never had it.
     */
    private boolean passwordFocused = false;
    private boolean confirmPasswordFocused = false;
    private boolean emailFocused = false;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_signup);
    }

    @Override
    public void initData() {
        setupStatusBar();
        applyStatusBarPadding(rl_container);

        setTitleFromLabel(tv_toolbar_title);

        setupTermsLink();
        if (!isConnected()) {
        }
    }

    @Override
    public void initListeners() {
        et_first_name.addTextChangedListener(this);
        et_last_name.addTextChangedListener(this);
        et_email.addTextChangedListener(this);
        et_password.addTextChangedListener(this);
        et_confirm_password.addTextChangedListener(this);
        // Only the confirm-password field handles the keyboard action, so pressing Done there
        // submits the form through onEditorAction.
        et_confirm_password.setOnEditorActionListener(this);
        // The activity itself is the focus listener; onFocusChange below picks the field by its
        // id.
        et_password.setOnFocusChangeListener(this);
        et_confirm_password.setOnFocusChangeListener(this);
        et_email.setOnFocusChangeListener(this);

        // Toggling the checkbox revalidates the whole form, since whether the terms are accepted
        // is part of the state sent to the presenter.
        chk_terms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifyFormChanged();
            }
        });
    }

    @Override
    public void loadData() {
        presenter = new SignUpPresenter();
        presenter.setView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Giving focus to the done button takes it off the text fields on resume, so no field is
        // focused until the user enters one.
        if (isConnected()) {
            btn_done.setFocusable(true);
            btn_done.setFocusableInTouchMode(true);
            btn_done.requestFocus();
            btn_done.requestFocusFromTouch();
        }
    }

    @Override
    public void onLoadingCancelled() {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only EditText views go on to the base handler and the per-field checks.
        if (!(v instanceof EditText)) {
            return;
        }
        super.onFocusChange(v, hasFocus);
        // Validate a field when it loses focus
        switch (v.getId()) {
            case R.id.et_password:
                // Example: the user moves from password to email; password gets hasFocus false
                // while passwordFocused is true, so validatePassword runs, then the flag becomes
                // false.
                if (!hasFocus && passwordFocused) {
                    presenter.validatePassword(et_password.getText().toString());
                }
                passwordFocused = hasFocus;
                break;
            case R.id.et_email:
                if (!hasFocus && emailFocused) {
                    presenter.validateEmail(et_email.getText().toString());
                }
                emailFocused = hasFocus;
                break;
            case R.id.et_confirm_password:
                if (!hasFocus && confirmPasswordFocused) {
                    // The match check reads both password fields at the moment confirm loses
                    // focus; a later edit to the password is only matched again by the whole-form
                    // check on each keystroke.
                    presenter.checkPasswordMatch(et_password.getText().toString(), et_confirm_password.getText().toString());
                }
                confirmPasswordFocused = hasFocus;
                break;
        }
    }

    @OnClick(R.id.iv_toolbar_back)
    protected void onBack(View view) {
        finishActivity();
    }

    @OnClick(R.id.btn_done)
    protected void onDone(View view) {
        KeyBoardUtil.hideKeyboard(et_confirm_password, this);
        // Without the terms box checked, the tap does nothing beyond hiding the keyboard.
        if (chk_terms.isChecked()) {

            presenter.signUp(et_first_name.getText().toString(),
                    et_last_name.getText().toString(),
                    et_email.getText().toString(),
                    et_password.getText().toString(),
                    et_confirm_password.getText().toString());
        }
    }

    private void setupTermsLink() {
        final String serviceTerms = getString(R.string.terms_of_use);
        // Builds a link over the terms string inside the checkbox label; tapping it opens the
        // license text file, titled with that same string.
        TextLink termsText = new TextLink(serviceTerms);
        termsText.setTextColor(getResources().getColor(R.color.blue));
        termsText.setOnLinkClickListener(new TextLink.OnLinkClickListener() {
            @Override
            public void onLinkClick(String clickedText) {
                openTextPage("LicenseAgreement.txt", serviceTerms);
            }
        });
        new TextLinkBuilder(chk_terms)
                .addLink(termsText)
                .build();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int beforeLength, int afterLength) {

    }

    /**
     * Only onTextChanged reacts; the other two TextWatcher methods are empty, so each edit
     * triggers exactly one form check.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int beforeLength, int afterLength) {
        notifyFormChanged();
    }

    private void openTextPage(String filename, String title) {
        // TextViewActivity receives the file name under the key "file" and the title under
        // "title".
        Bundle bundle = new Bundle();
        bundle.putString("file", filename);
        bundle.putString("title", title);
        openActivityWithExtras(TextViewActivity.class, bundle);
    }

    /**
     * Notifies the presenter that data has been entered/altered
     * <p/>
     * Presenter reflects this change in the form state
     */
    private void notifyFormChanged() {
        // Every field plus the checkbox is sent on each call, so the presenter judges the full
        // form rather than only the field that changed.
        presenter.validateSignUpForm(et_first_name.getEditableText().toString(),
                et_last_name.getEditableText().toString(),
                et_email.getEditableText().toString(),
                et_password.getEditableText().toString(),
                et_confirm_password.getEditableText().toString(),
                chk_terms.isChecked());
    }

    @Override
    public void startScan() {
        // startScan and stopScan set both the enabled state and the text color, keeping the done
        // button's look in step with whether it can be pressed.
        btn_done.setEnabled(true);
        btn_done.setTextColor(DensityUtil.getColorValue(this, R.color.signup_button_enable_text));
    }

    @Override
    public void stopScan() {
        btn_done.setEnabled(false);
        btn_done.setTextColor(DensityUtil.getColorValue(this, R.color.signup_button_nor_text));
    }

    @Override
    public void openPairing() {
        showMessage("success");
        Intent i = new Intent();
        // The caller gets the entered email and password back as extras with result code 2; they
        // are read before finishActivity closes this screen.
        i.putExtra("EMAIL", et_email.getText().toString());
        i.putExtra("PASSWORD", et_password.getText().toString());
        setResult(2, i);
        finishActivity();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts either the IME Done action or a hardware Enter key; event is null for plain IME
        // actions, hence the null check. Returning true marks the action as handled.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // Routing through onDone with btn_done applies the same terms check as a tap on the
            // button.
            onDone(btn_done);
            return true;
        }
        return false;
    }

    @OnClick(R.id.ll_scroll)
    protected void onScroll(View view) {
        // Tapping the scroll area or the toolbar hides the keyboard and moves focus to the
        // container, which also fires focus-loss validation for whichever field had focus.
        KeyBoardUtil.hideKeyboardFromWindow(this, view.getWindowToken());
        rl_container.requestFocus();
        rl_container.requestFocusFromTouch();
    }

    @OnClick(R.id.rl_toolbar)
    protected void onToolbar(View view) {
        KeyBoardUtil.hideKeyboardFromWindow(this, view.getWindowToken());
        rl_container.requestFocus();
        rl_container.requestFocusFromTouch();
    }
}
