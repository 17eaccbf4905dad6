/*
 * Retrofit endpoint declarations for per-user REST calls. They cover fetching a user and the
 * containers it owns, creating or updating the user, requesting a password reset, a partner update
 * under an auth-server path segment, and polling for changes since a start marker. Each method
 * only builds a Call, which the caller must execute or enqueue.
 */
package ralrovo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface UserService {

    @GET("users/{username}/")
    Call<User> sync(@Path("username") String username);

    /**
     * The accessLevel=Owner filter is fixed in the path, so this call never returns containers
     * held at other access levels.
     */
    @GET("users/{username}/containers?accessLevel=Owner")
    Call<List<Container>> syncContainers(@Path("username") String username);

    @PUT("users/{username}")
    Call<UserBody> put(@Path("username") String username, @Body UserBody userBody);

    @POST("users/{username}/")
    Call<User> post(@Path("username") String username, @Body UserBody userBody);

    /**
     * This overloads post by its parameter list, and brand is appended as a query parameter.
     */
    @POST("users/{username}/password/reset")
    Call<PasswordResetBody> post(@Path("username") String username, @Body PasswordResetBody passwordResetBody, @Query("brand") String brand);

    @PUT("users/{username}/{authServer}")
    Call<UserBody> partnerPut(@Path("username") String username, @Path("authServer") String authServer, @Body UserBody userBody);

    @GET("users/{username}/update")
    Call<UserUpdateBody> checkForUpdates(@Path("username") String username, @Query("start") String start);

}
