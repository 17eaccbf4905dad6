/*
 * Declares two Retrofit GET calls that return payment profile lists, either unscoped or for one
 * vendor id given in the path.
 */
package ralrovo.purchasing.services;

import ralrovo.purchasing.models.PaymentProfile;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PaymentProfileService {

    @GET("shop/payment")
    Call<List<PaymentProfile>> get();

    @GET("shop/payment/{vendorId}")
    Call<List<PaymentProfile>> get(@Path("vendorId") String vendorId);
}
