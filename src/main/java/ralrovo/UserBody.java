/*
 * Gson request body for a user, mapping each Java field to the JSON name in its annotation.
 */
package ralrovo;

import com.google.gson.annotations.SerializedName;

class UserBody {

    @SerializedName("username")
    public String username;

    @SerializedName("surname")
    public String lastName;

    @SerializedName("givenName")
    public String firstName;

    @SerializedName("emailAddress")
    public String emailAddress;

    @SerializedName("contents")
    public String metadataString = "";

    @SerializedName("created")
    public String creationDateString;

    UserBody() {
    }

    /**
     * Copies only the names and metadata from the User; username, email and creation date stay
     * null, and metadata stays an empty string when the User has none.
     */
    UserBody(User user) {
        firstName = user.getFirstName();
        lastName = user.getLastName();

        if (user.getFullMetadata() != null) {
            metadataString = user.getFullMetadata().toString();
        }
    }
}
