/*
 * Handles the password-reset screen. validateEmail sends the view to one of two screens depending
 * on Common.isValidEmail, and resetPassword asks the cloud to send a reset email when the view is
 * connected, showing loading until the callback arrives. setView must be called before either.
 */
package com.almero.humiditrak.ui.detail;

import android.text.TextUtils;

import ralrovo.Callback;
import ralrovo.SystemManager;

import com.ralrovo.app.R;
import com.almero.humiditrak.ui.view.ActionView;
import com.almero.humiditrak.utils.Common;
import com.logging.core.AppLog;

public class ForgotPasswordPresenter {

    ActionView view;


    public void validateEmail(String email) {
        if (Common.isValidEmail(email)) {
            view.openAdvancedSettings();
        } else {
            view.openSchedule();
        }
    }


    /**
     * Nothing happens while the view reports no connection, so no loading indicator is shown
     * either.
     */
    public void resetPassword(String email) {
        if (view.isConnected()) {
            view.showLoading();
            SystemManager.shared().getCloud().sendPasswordResetEmail(email, new Callback() {

                @Override
                public void onSuccess() {
                    AppLog.debug("send success.");
                    view.hideLoading();
                    view.openHistory();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    view.hideLoading();
                    // A failure with a non-empty message shows that message as text; a null
                    // throwable or empty message falls back to failed_send.
                    if (throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
                        view.showMessage(throwable.getMessage());
                    } else {
                        view.showError(R.string.failed_send);
                    }
                    AppLog.error(throwable);
                }
            });
        }
    }


    public void setView(ActionView view) {
        this.view = view;
    }
}
