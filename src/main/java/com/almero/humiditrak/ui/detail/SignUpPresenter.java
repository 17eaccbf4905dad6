/*
 * Handles sign-up. validateSignUpForm runs a fixed series of checks and calls view.startScan only
 * when all of them pass, otherwise stopScan. The single-field validators each show an error or
 * message when their own check fails. signUp sends the user details to the cloud and opens pairing
 * on success.
 */
package com.almero.humiditrak.ui.detail;

import android.text.TextUtils;

import ralrovo.Callback;
import ralrovo.SystemManager;

import com.ralrovo.app.R;
import com.almero.humiditrak.ui.view.TriActionView;
import com.almero.humiditrak.utils.Common;
import com.logging.core.AppLog;

import java.util.HashMap;
import java.util.Map;

public class SignUpPresenter {

    TriActionView view;


    public void setView(TriActionView view) {
        this.view = view;
    }


    /**
     * Checks in order: any empty field, email format, strength of both passwords, a length of at
     * least 8 for both, equal passwords, and terms agreed. The first failure calls stopScan.
     */
    public void validateSignUpForm(String firstName, String lastName, String email, String password,
                                   String passwordConfirm, boolean isTermsAgreed) {
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(email)
                || TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordConfirm)) {
            view.stopScan();


        } else if (!Common.isValidEmail(email)) {
            view.stopScan();
        } else if (!Common.isStrongPassword(password)) {
            view.stopScan();
        } else if (!Common.isStrongPassword(passwordConfirm)) {
            view.stopScan();
        } else if (8 > password.length()) {
            view.stopScan();
        } else if (8 > passwordConfirm.length()) {
            view.stopScan();
        } else if (!password.equals(passwordConfirm)) {
            view.stopScan();
        } else if (!isTermsAgreed) {
            view.stopScan();
        } else {
            view.startScan();
        }
    }


    public void validatePassword(String password) {
        if (!Common.isStrongPassword(password)) {
            view.showError(R.string.password_tip);
        }
    }


    public void checkPasswordMatch(String password, String passwordConfirm) {
        // password must be non-null, since equals is called on it.
        if (!password.equals(passwordConfirm)) {
            view.showError(R.string.password_mismatch);
        }
    }


    public void validateEmail(String email) {
        if (!Common.isValidEmail(email)) {
            view.showMessage("Invalid Email Address");
        }
    }


    /**
     * Runs only when the view is connected, and does no validation of its own, so callers are
     * expected to have passed validateSignUpForm.
     */
    public void signUp(String firstName, String lastName, String email, String password, String passwordConfirm) {
        if (view.isConnected()) {
            view.showLoading();
            // Only four keys are sent; passwordConfirm is not included in the map.
            Map<String, String> user = new HashMap<>();
            user.put("firstname", firstName);
            user.put("lastname", lastName);
            user.put("email", email);
            user.put("password", password);
            SystemManager.shared().getCloud().registerNewUser(user, new Callback() {

                @Override
                public void onSuccess() {
                    AppLog.debug("sign success.");
                    view.hideLoading();
                    view.openPairing();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    view.hideLoading();
                    // A non-empty failure message is shown as text; otherwise the failed_signup
                    // string is shown.
                    if (throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
                        view.showMessage(throwable.getMessage());
                    } else {
                        view.showError(R.string.failed_signup);
                    }
                    AppLog.error(throwable);
                }
            });
        }
    }

}
