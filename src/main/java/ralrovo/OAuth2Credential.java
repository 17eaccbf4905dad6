package ralrovo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The OAuth2 reply of POST users/oauth. It is kept inside the saved User, so it must stay
 * Serializable.
 */
class OAuth2Credential implements Serializable {

    /**
     * Changing this makes saved Users holding a credential fail to deserialize.
     */
    private static final long serialVersionUID = 0x10000000;

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;

    String getAccessToken() {
        return accessToken;
    }

    String getTokenType() {
        return tokenType;
    }
}
