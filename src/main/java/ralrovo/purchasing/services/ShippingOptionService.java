/*
 * Declares one Retrofit call that POSTs a purchase order body for a vendor and gets back the list
 * of shipping options for it.
 */
package ralrovo.purchasing.services;

import ralrovo.purchasing.models.PurchaseOrderBody;
import ralrovo.purchasing.models.ShippingOption;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ShippingOptionService {

    @POST("shop/shipping/options/{vendorId}")
    Call<List<ShippingOption>> get(
            @Path("vendorId") String vendorId,
            @Body PurchaseOrderBody purchaseOrderBody
    );
}
