/*
 * Drives the forgot-password screen from login. Send stays disabled for an address without a
 * dotted domain and enables for the registered one. Sending closes the screen, shows the success
 * toast and records exactly one password reset on cloud.
 */
package com.almero.humiditrak.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.almero.humiditrak.ScreenTestSupport;
import com.ralrovo.app.R;

public class ForgotPasswordTest extends ScreenTestSupport {

    @Test
    public void sendIsOnlyForAValidEmailAndSendsTheReset() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        register(EMAIL, PASSWORD);
        tap(login, R.id.tv_forgot_password);
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);

        type(forgot, R.id.et_email_address, "ada@strings");
        assertFalse(forgot.findViewById(R.id.btn_send).isEnabled());
        type(forgot, R.id.et_email_address, EMAIL);
        assertTrue(forgot.findViewById(R.id.btn_send).isEnabled());

        tap(forgot, R.id.btn_send);
        // The screen finishes asynchronously, so the toast and the reset count are checked only
        // once isFinishing turns true.
        await(forgot::isFinishing);
        assertEquals(forgot.getString(R.string.send_success), toast());
        assertEquals(1, cloud.passwordResets().size());
    }
}
