/*
 * Tests UserInfoCheck.check on a map of first name, last name, email and password. check gives
 * null for an acceptable account, or a Throwable whose class names a problem. Where several fields
 * are wrong, the tests pin down which problem is reported first.
 */
package ralrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrovo.exception.AccountCreationException;

@RunWith(RobolectricTestRunner.class)
public class UserInfoCheckTest {

    private static Map<String, String> user(String first, String last, String email, String password) {
        Map<String, String> user = new HashMap<>();
        user.put("firstname", first);
        user.put("lastname", last);
        user.put("email", email);
        user.put("password", password);
        return user;
    }

    /**
     * Reduces check's answer to its class, or to null when the account passes, so that each
     * assertion names exactly one kind of problem.
     */
    private static Class<?> problem(String first, String last, String email, String password) {
        Throwable t = UserInfoCheck.check(user(first, last, email, password));
        return t == null ? null : t.getClass();
    }

    @Test
    public void acceptsAValidAccount() {
        assertNull(UserInfoCheck.check(user("Ada", "Lovelace", "ada@example.com", "Secret123")));
    }

    @Test
    public void namesAndEmailAreCheckedInFieldOrder() {
        // 26 + 15 = 41 letters, which is long enough to be refused as a name.
        String fortyOne = "abcdefghijklmnopqrstuvwxyzabcdefghijklmno";
        // Every field is empty, yet only the first name is reported, so it is checked before the
        // others.
        assertEquals(AccountCreationException.MissingFirstName.class, problem("", "", "", ""));
        assertEquals(AccountCreationException.InvalidFirstName.class, problem(fortyOne, "L", "a@b.c", "Secret123"));
        // A null last name counts as missing, just as an empty one does.
        assertEquals(AccountCreationException.MissingLastName.class, problem("A", null, "a@b.c", "Secret123"));
        assertEquals(AccountCreationException.InvalidLastName.class, problem("A", fortyOne, "a@b.c", "Secret123"));
        assertEquals(AccountCreationException.MissingEmail.class, problem("A", "L", "", "Secret123"));
        assertEquals(AccountCreationException.InvalidEmail.class, problem("A", "L", "ada@example", "Secret123"));
    }

    @Test
    public void passwordNeedsLengthCaseAndDigit() {
        assertEquals(AccountCreationException.MissingPassword.class, problem("A", "L", "a@b.c", ""));
        // Five characters are too short, while the nine of Secret123 pass.
        assertEquals(AccountCreationException.PasswordTooShort.class, problem("A", "L", "a@b.c", "Sec12"));
        assertEquals(AccountCreationException.PasswordMissingCapitalLetter.class, problem("A", "L", "a@b.c", "secret123"));
        assertEquals(AccountCreationException.PasswordMissingLowercaseLetter.class, problem("A", "L", "a@b.c", "SECRET123"));
        // Twelve letters in both cases, but no digit.
        assertEquals(AccountCreationException.PasswordMissingNumber.class, problem("A", "L", "a@b.c", "SecretSecret"));
    }
}
