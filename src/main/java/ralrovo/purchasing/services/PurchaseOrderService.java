/*
 * Declares Retrofit calls for purchase orders: listing all orders or one vendor's, fetching one
 * order, and posting an order body to compute taxes or to create the order. Each method returns an
 * unexecuted Call that the caller must execute or enqueue.
 */
package ralrovo.purchasing.services;

import ralrovo.purchasing.models.PurchaseOrder;
import ralrovo.purchasing.models.PurchaseOrderBody;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PurchaseOrderService {

    @GET("shop/orders")
    Call<List<PurchaseOrder>> getAll();

    @GET("shop/orders/{vendorId}")
    Call<List<PurchaseOrder>> getByVendorId(
            @Path("vendorId") String vendorId);

    @GET("shop/orders/{vendorId}/{orderId}")
    Call<PurchaseOrder> get(
            @Path("vendorId") String vendorId,
            @Path("orderId") String orderId
    );

    /**
     * Tax calculation takes the same body as create, but posts it to a taxes path and gets back a
     * PurchaseOrder.
     */
    @POST("shop/taxes/calculate/{vendorId}")
    Call<PurchaseOrder> taxesCalculate(
            @Path("vendorId") String vendorId,
            @Body PurchaseOrderBody purchaseOrderBody
    );

    @POST("shop/orders/{vendorId}")
    Call<PurchaseOrder> create(
            @Path("vendorId") String vendorId,
            @Body PurchaseOrderBody purchaseOrderBody
    );
}
