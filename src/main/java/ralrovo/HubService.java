/*
 * Declares the Retrofit calls for one user's hubs: register a hub with PUT, list them, notify them
 * all with a NotificationBody, and delete one by id. {username} and {hubId} fill each relative
 * path.
 */
package ralrovo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

interface HubService 
{
	@PUT("users/{username}/hubs") Call<Hub> put(@Path("username") String username, @Body HubBody hub);
	
	@GET("users/{username}/hubs") Call<List<Hub>> get(@Path("username") String username);
	
	@PUT("users/{username}/hubs/notify") Call<Hub> notifyAllHubs(@Path("username") String username, @Body NotificationBody notification);
	
	@DELETE("users/{username}/hubs/{hubId}") Call<Hub> delete(@Path("username") String username, @Path("hubId") String hubId);
}
