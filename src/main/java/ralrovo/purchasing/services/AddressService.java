/*
 * Declares Retrofit calls that fetch address lists, for all vendors or for one vendor, each
 * filtered by a type query value.
 */
package ralrovo.purchasing.services;

import ralrovo.purchasing.models.Address;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AddressService {

    /**
     * Retrofit leaves a null type out of the query.
     */
    @GET("shop/address")
    Call<List<Address>> get(@Query("type") String type);

    @GET("shop/address/{vendorId}")
    Call<List<Address>> getByVendorId(
            @Path("vendorId") String vendorId,
            @Query("type") String type);
}
