/*
 * Handles login. When the view is connected, attachView reads whether the configuration supports
 * BLE and goes straight to setup if the cloud already reports a logged-in user. login checks the
 * inputs and then calls the cloud login, turning failures into one of three error strings. The BLE
 * checks apply only when the configuration says BLE is supported.
 */
package com.almero.humiditrak.ui.detail;

import android.content.Context;
import android.text.TextUtils;

import ralrovo.Callback;
import ralrovo.Cloud;
import ralrovo.SystemManager;

import com.ralrovo.app.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.almero.humiditrak.ui.view.PairActionView;
import com.almero.humiditrak.utils.Common;
import com.logging.core.AppLog;

public class LoginPresenter {

    PairActionView view;
    /**
     * Stays false unless attachView ran while connected, and in that case validateCredentials
     * skips both Bluetooth checks.
     */
    boolean bleSupported;
    Context context;


    public void attachView(PairActionView view, Context context) {
        this.view = view;
        this.context = context;
        if (view.isConnected()) {
            // The flag is read only on this connected path, before the logged-in check that may
            // start setup.
            this.bleSupported = SystemManager.shared().getConfig().getBLESupported();
            navigateIfLoggedIn();
        }
    }


    public void login(String email, String password) {
        if (view.isConnected()) {
            view.showLoading();
            // Validation failures show their own error, then hideLoading is still called so the
            // screen is not left waiting.
            if (validateCredentials(email, password)) {
                SystemManager.shared().getCloud().login(email, password, new Callback() {

                    @Override
                    public void onSuccess() {
                        AppLog.info("Logged in.");
                        view.hideLoading();
                        view.startSetup();
                        // A login event is logged only on success, after setup has started;
                        // failures log nothing here.
                        Answers.getInstance().logLogin(new LoginEvent().putMethod("getCloud().login")
                                .putSuccess(true));
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        view.hideLoading();
                        if (throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
                            // A non-empty message with no cause shows wrong_login, one with a
                            // cause shows login_network_failure, and a missing throwable or empty
                            // message shows failed_login.
                            if (throwable.getCause() == null) {
                                view.showError(R.string.wrong_login);
                            } else {
                                view.showError(R.string.login_network_failure);
                            }
                        } else {
                            view.showError(R.string.failed_login);
                        }
                        AppLog.error(throwable);
                    }
                });
            } else {
                view.hideLoading();
            }
        }
    }


    /**
     * Checks run in order and stop at the first failure: empty email or password, then missing
     * Bluetooth LE hardware, then Bluetooth switched off. Only the last one also calls
     * cancelSetup.
     */
    private boolean validateCredentials(String email, String password) {
        boolean result = false;
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            view.showError(R.string.email_password_short);
        } else if (bleSupported && !Common.hasBluetoothLe(context)) {
            view.showError(R.string.ble_not_supported);
        } else if (bleSupported && !Common.isBluetoothEnabled(context)) {
            view.showError(R.string.ble_disabled);
            view.cancelSetup();
        } else {
            result = true;
        }
        return result;
    }


    private void navigateIfLoggedIn() {
        Cloud.UserState status = SystemManager.shared().getCloud().getUserStatus();
        if (Cloud.UserState.USER_STATE_LOGGED_IN == status) {
            view.startSetup();
        }
    }

}
