/*
 * Holds account-creation failures as nested subclasses of one checked exception, each giving fixed
 * text for display. Each nested constructor passes its cause to RalrovoException and then fills
 * the protected description, message and recovery-suggestion fields that the base getters return.
 * Because getMessage returns that field, callers see the fixed text and not the cause's message.
 * Catching AccountCreationException handles every case here; catching a nested type handles one.
 * All of them share one description, so only the message and suggestion tell them apart.
 */
package ralrovo.exception;

public class AccountCreationException extends RalrovoException {

    public AccountCreationException(Throwable throwable) {
        // Sets none of the three text fields, so a bare AccountCreationException returns null from
        // getDescription, getMessage and getRecoverySuggestion; only the nested types fill them.
        super(throwable);
    }

    public static class MissingPassword extends AccountCreationException {

        public MissingPassword(Throwable error) {
            super(error);
            // These assignments must come after super(error), since Java requires the super call
            // first. The base constructor leaves the fields unset, so nothing here is overwritten.
            this.description = "Account creation was unsuccessful.";
            this.message = "Missing password.";
            this.recoverySuggestion = "Enter a password.";
        }
    }

    public static class PasswordMissingNumber extends AccountCreationException {

        public PasswordMissingNumber(Throwable error) {
            super(error);
            this.description = "Account creation was unsuccessful.";
            this.message = "Password requires at least one number.";
            // The password-rule types all share this recovery suggestion, so the message is the
            // only thing that names the rule that failed.
            this.recoverySuggestion = "Enter a valid password.";
        }
    }

    public static class PasswordMissingLowercaseLetter extends AccountCreationException {

        public PasswordMissingLowercaseLetter(Throwable error) {
            super(error);
            this.description = "Account creation was unsuccessful.";
            this.message = "Password requires at least one lowercase letter.";
            this.recoverySuggestion = "Enter a valid password.";
        }
    }

    public static class PasswordMissingCapitalLetter extends AccountCreationException {

        public PasswordMissingCapitalLetter(Throwable error) {
            super(error);
            this.description = "Account creation was unsuccessful.";
            this.message = "Password requires at least one capital letter.";
            this.recoverySuggestion = "Enter a valid password.";
        }
    }

    public static class PasswordTooShort extends AccountCreationException {

        public PasswordTooShort(Throwable error) {
            super(error);
            this.description = "Account creation was unsuccessful.";
            // The 8-character limit exists here only as message text. This class enforces no
            // length, so the text must be kept in step with whatever check throws it.
            this.message = "Password is less than 8 characters.";
            this.recoverySuggestion = "Enter a valid password.";
        }
    }

    public static class MissingEmail extends AccountCreationException {

        public MissingEmail(Throwable error) {
            super(error);
            this.description = "Account creation was unsuccessful.";
            this.message = "Missing email address.";
            this.recoverySuggestion = "Enter an email address.";
        }
    }

    public static class InvalidEmail extends AccountCreationException {

        public InvalidEmail(Throwable error) {
            super(error);
            this.description = "Account creation was unsuccessful.";
            this.message = "Invalid email address.";
            this.recoverySuggestion = "Enter a valid email address.";
        }
    }

    public static class MissingLastName extends AccountCreationException {

        public MissingLastName(Throwable error) {
            super(error);
            this.description = "Account creation was unsuccessful.";
            this.message = "Missing last name.";
            this.recoverySuggestion = "Enter a last name.";
        }
    }

    public static class InvalidLastName extends AccountCreationException {

        public InvalidLastName(Throwable error) {
            super(error);
            this.description = "Account creation was unsuccessful.";
            // The Invalid name types report a name that is too long, while the Missing types
            // report an absent one. Pick the type that matches the failed check, or the user sees
            // the wrong text.
            this.message = "Last name too long.";
            this.recoverySuggestion = "Enter a valid last name.";
        }
    }

    public static class MissingFirstName extends AccountCreationException {

        public MissingFirstName(Throwable error) {
            super(error);
            this.description = "Account creation was unsuccessful.";
            this.message = "Missing first name.";
            this.recoverySuggestion = "Enter a first name.";
        }
    }

    public static class InvalidFirstName extends AccountCreationException {

        public InvalidFirstName(Throwable error) {
            super(error);
            this.description = "Account creation was unsuccessful.";
            this.message = "First name too long.";
            this.recoverySuggestion = "Enter a valid first name.";
        }
    }
}
