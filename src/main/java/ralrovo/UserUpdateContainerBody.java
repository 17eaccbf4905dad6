package ralrovo;

import com.google.a.a.c_2;

/**
 * One entry of an update list: which container changed and when.
 */
class UserUpdateContainerBody {

    @c_2(a = "containerId")
    public String containerId;

    @c_2(a = "lastUpdate")
    public String lastUpdate;

}
