/*
 * Checks that valid credentials lead from login to the instrument list, and that a wrong password
 * and an empty password each raise their own toast.
 */
package com.almero.humiditrak.ui.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.almero.humiditrak.ScreenTestSupport;
import com.ralrovo.app.R;

public class LoginTest extends ScreenTestSupport {

    @Test
    public void goodCredentialsOpenTheInstrumentList() {
        logIn(EMAIL, PASSWORD);
        next(MyInstrumentActivity.class);
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsShown() {
        LoginActivity login = logIn(EMAIL, "Wrong1234");
        // The wrong-login toast comes after an asynchronous check, so it is awaited. The
        // empty-field toast is asserted at once, so that case must be reported on the tap itself.
        await(() -> login.getString(R.string.wrong_login).equals(toast()));

        type(login, R.id.et_password, "");
        tap(login, R.id.btn_login);
        assertEquals(login.getString(R.string.email_password_short), toast());
    }
}
