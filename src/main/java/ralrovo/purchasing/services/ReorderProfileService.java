/*
 * Declares Retrofit calls for reorder profiles, addressed by a path that narrows from container to
 * vendor to item. The overloaded get methods return lists at the first two levels and one profile
 * at the item level. Put, update and delete each act on one item path.
 */
package ralrovo.purchasing.services;

import ralrovo.purchasing.models.ReorderProfile;
import ralrovo.purchasing.models.ReorderProfileBody;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ReorderProfileService {
    @GET("shop/reorders")
    Call<List<ReorderProfile>> get();

    @GET("shop/reorders/{containerId}")
    Call<List<ReorderProfile>> get(
            @Path("containerId") String containerId);

    @GET("shop/reorders/{containerId}/{vendorId}")
    Call<List<ReorderProfile>> get(
            @Path("containerId") String containerId,
            @Path("vendorId") String vendorId);

    @GET("shop/reorders/{containerId}/{vendorId}/{itemId}")
    Call<ReorderProfile> get(
            @Path("containerId") String containerId,
            @Path("vendorId") String vendorId,
            @Path("itemId") String itemId);

    /**
     * Put sends a ReorderProfileBody, while update POSTs a full ReorderProfile to the same URL. In
     * both, itemId is an int that Retrofit turns into path text.
     */
    @PUT("shop/reorders/{containerId}/{vendorId}/{itemId}")
    Call<ReorderProfile> put(
            @Path("containerId") String containerId,
            @Path("vendorId") String vendorId,
            @Path("itemId") int itemId,
            @Body ReorderProfileBody reorderProfileBody);

    @POST("shop/reorders/{containerId}/{vendorId}/{itemId}")
    Call<ReorderProfile> update(
            @Path("containerId") String containerId,
            @Path("vendorId") String vendorId,
            @Path("itemId") int itemId,
            @Body ReorderProfile reorderProfile
    );

    /**
     * Delete also parses its response body into a ReorderProfile.
     */
    @DELETE("shop/reorders/{containerId}/{vendorId}/{itemId}")
    Call<ReorderProfile> delete(
            @Path("containerId") String containerId,
            @Path("vendorId") String vendorId,
            @Path("itemId") int itemId
    );
}
