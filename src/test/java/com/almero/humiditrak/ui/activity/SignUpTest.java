/*
 * Exercises account creation reached from the login screen, with both tests filling the same form
 * through fill. One checks that Done enables only once the terms box is ticked, and that the
 * account handed back signs in on the login screen. The other opens the agreement from a link
 * inside the checkbox label. It then shows that an already registered address keeps sign-up open
 * with an error toast.
 */
package com.almero.humiditrak.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

import com.almero.humiditrak.ScreenTestSupport;
import com.ralrovo.app.R;

public class SignUpTest extends ScreenTestSupport {

    /**
     * Opens sign-up from the given login screen and fills every field but the terms box, with
     * identical password and confirmation, so each caller decides the checkbox state.
     */
    private SignUpActivity fill(LoginActivity login, String email) {
        tap(login, R.id.btn_sign_up);
        SignUpActivity signUp = next(SignUpActivity.class);
        type(signUp, R.id.et_first_name, "Ada");
        type(signUp, R.id.et_last_name, "Lovelace");
        type(signUp, R.id.et_email, email);
        type(signUp, R.id.et_password, PASSWORD);
        type(signUp, R.id.et_confirm_password, PASSWORD);
        return signUp;
    }

    @Test
    public void theFormChecksEnableDoneAndTheNewAccountSignsIn() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        String email = "Grace.Hopper@navy.test";
        SignUpActivity signUp = fill(login, email);
        CheckBox terms = signUp.findViewById(R.id.chk_terms);
        assertFalse(signUp.findViewById(R.id.btn_done).isEnabled());

        terms.setChecked(true);
        assertTrue(signUp.findViewById(R.id.btn_done).isEnabled());
        tap(signUp, R.id.btn_done);
        await(signUp::isFinishing);

        // The sign-up screen hands the account back, and Login signs in with it.
        shadowOf(login).receiveResult(new Intent(login, SignUpActivity.class), shadowOf(signUp).getResultCode(),
                shadowOf(signUp).getResultIntent());
        // The address, capitals included, must land in the login email field exactly as typed, and
        // the list must open after it.
        assertEquals(email, ((TextView) login.findViewById(R.id.et_email_address)).getText().toString());
        next(MyInstrumentActivity.class);
    }

    @Test
    public void theTermsLinkOpensTheAgreementAndATakenEmailIsShown() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        register(EMAIL, PASSWORD);
        SignUpActivity signUp = fill(login, EMAIL);
        CheckBox terms = signUp.findViewById(R.id.chk_terms);

        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        TextViewActivity agreement = next(TextViewActivity.class);
        assertTrue(((TextView) agreement.findViewById(R.id.textview)).getText().toString().startsWith("Terms of Use"));

        terms.setChecked(true);
        tap(signUp, R.id.btn_done);
        // EMAIL was registered before the form was filled, so Done fails. The toast is awaited
        // until it mentions the address is already used, and the screen must still be open.
        await(() -> toast() != null && toast().contains("already"));
        assertFalse(signUp.isFinishing());
    }
}
