/*
 * Gson-mapped result of the update check, listing containers whose data or metadata changed and
 * the user's own update marker.
 */
package ralrovo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class UserUpdateBody {

    @SerializedName("username")
    public String username;

    /**
     * Keeps the empty-string default when the JSON lacks the "contents" key, because Gson only
     * overwrites fields whose key is present.
     */
    @SerializedName("contents")
    public String metadataString = "";

    @SerializedName("containerDataUpdate")
    public List<UserUpdateContainerBody> updateContainersData;

    @SerializedName("containerUpdate")
    public List<UserUpdateContainerBody> updateContainersMetadata;

    @SerializedName("userUpdate")
    public String lastUpdate;

}
