/*
 * Gson-mapped pair of a container ID and its last-update marker.
 */
package ralrovo;

import com.google.gson.annotations.SerializedName;

class UserUpdateContainerBody {

    @SerializedName("containerId")
    public String containerId;

    @SerializedName("lastUpdate")
    public String lastUpdate;

}
