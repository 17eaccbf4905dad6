/*
 * Carries one email address, set when the object is constructed.
 */
package ralrovo;

class PasswordResetBody {
    String userEmailAddress = null;

    PasswordResetBody(String emailAddress) {
        this.userEmailAddress = emailAddress;
    }
}
