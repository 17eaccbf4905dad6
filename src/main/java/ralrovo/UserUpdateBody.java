package ralrovo;

import com.google.a.a.c_2;

import java.util.List;

/**
 * Response of checkForUpdates. It lists separately the containers whose data changed and those
 * whose metadata changed.
 */
class UserUpdateBody {

    @c_2(a = "username")
    public String username;

    @c_2(a = "contents")
    public String metadataString = "";

    @c_2(a = "containerDataUpdate")
    public List<UserUpdateContainerBody> updateContainersData;

    @c_2(a = "containerUpdate")
    public List<UserUpdateContainerBody> updateContainersMetadata;

    @c_2(a = "userUpdate")
    public String lastUpdate;

}
