/*
 * Validates sign-up fields from a map keyed firstname, lastname, email and password, in that
 * order. It returns the first failure as an AccountCreationException subtype, or null when every
 * check passes.
 */
package ralrovo;

import ralrovo.exception.AccountCreationException;

import java.util.Map;
import java.util.regex.Pattern;

class UserInfoCheck {

    public static Throwable check(Map<String, String> user) {

        String firstName = user.get("firstname");
        if (firstName == null || firstName.length() == 0) {
            return new AccountCreationException.MissingFirstName(null);
        }
        else if (firstName.length() > 40) {
            return new AccountCreationException.InvalidFirstName(null);
        }

        String lastName = user.get("lastname");
        if (lastName == null || lastName.length() == 0) {
            return new AccountCreationException.MissingLastName(null);
        }
        else if (lastName.length() > 40) {
            return new AccountCreationException.InvalidLastName(null);
        }

        String email = user.get("email");
        if (email == null || email.length() == 0) {
            return new AccountCreationException.MissingEmail(null);
        }
        else if (!(Pattern.compile("^\\S+@\\S+\\.\\S+$").matcher(email)).matches()) {
            return new AccountCreationException.InvalidEmail(null);
        }

        String password = user.get("password");
        if (password == null || password.length() == 0) {
            return new AccountCreationException.MissingPassword(null);
        }
        else if (password.length() < 8) {
            return new AccountCreationException.PasswordTooShort(null);
        }
        else if (!(Pattern.compile("^(?=.*[A-Z]).*$").matcher(password)).matches()) {
            return new AccountCreationException.PasswordMissingCapitalLetter(null);
        }
        else if (!(Pattern.compile("^(?=.*[a-z]).*$").matcher(password)).matches()) {
            return new AccountCreationException.PasswordMissingLowercaseLetter(null);
        }
        else if (!(Pattern.compile("^(?=.*[0-9]).*$").matcher(password)).matches()) {
            return new AccountCreationException.PasswordMissingNumber(null);
        }

        return null;
    }
}
