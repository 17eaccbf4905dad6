package ralrovo;

import com.google.a.a.c_2;

/**
 * JSON body for a user; Gson maps each field to the annotated key.
 */
class UserBody {

    @c_2(a = "username")
    public String username;

    @c_2(a = "surname")
    public String lastName;

    @c_2(a = "givenName")
    public String firstName;

    @c_2(a = "emailAddress")
    public String emailAddress;

    /**
     * Defaults to an empty string when the user has no metadata.
     */
    @c_2(a = "contents")
    public String metadataString = "";

    @c_2(a = "created")
    public String creationDateString;

    UserBody() {
    }

    /**
     * Only the names and metadata are copied; the username, email and creation date stay null.
     */
    UserBody(User user) {
        firstName = user.getFirstName();
        lastName = user.getLastName();

        if (user.getFullMetadata() != null) {
            metadataString = user.getFullMetadata().toString();
        }
    }
}
