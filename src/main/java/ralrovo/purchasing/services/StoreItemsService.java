/*
 * Declares Retrofit GET calls for store items and item groups, each at three scopes: all vendors,
 * one vendor, and one entry within a vendor.
 */
package ralrovo.purchasing.services;

import ralrovo.purchasing.models.StoreItem;
import ralrovo.purchasing.models.StoreItemGroup;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface StoreItemsService {
    @GET("shop/items")
    Call<List<StoreItem>> getItems();

    @GET("shop/items/{vendorId}")
    Call<List<StoreItem>> getItemsByVendorId(
            @Path("vendorId") String vendorId
    );

    @GET("shop/items/{vendorId}/{itemId}")
    Call<StoreItem> getItemByVendorId(
            @Path("vendorId") String vendorId,
            @Path("itemId") String itemId
    );

    @GET("shop/items/groups")
    Call<List<StoreItemGroup>> getGroups();

    @GET("shop/items/groups/{vendorId}")
    Call<List<StoreItemGroup>> getGroupsByVendorId(
            @Path("vendorId") String vendorId
    );

    /**
     * Group ids are ints that Retrofit turns into path text, whereas getItemByVendorId takes its
     * item id as a string.
     */
    @GET("shop/items/groups/{vendorId}/{groupId}")
    Call<StoreItemGroup> getGroupByVendorId(
            @Path("vendorId") String vendorId,
            @Path("groupId") int groupId
    );
}
