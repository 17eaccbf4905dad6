/*
 * Retrofit interface for device records, with paths relative to the base URL of the Retrofit
 * instance that creates it; put parses its response as a DeviceBody, while get and post return a
 * Device.
 */
package ralrovo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

interface DeviceService {
    @GET("devices/{serialNumber}/")
    Call<Device> get(@Path("serialNumber") String serialNumber);

    @PUT("devices/{serialNumber}/")
    Call<DeviceBody> put(@Path("serialNumber") String serialNumber, @Body DeviceBody body);

    @POST("devices/{identifier}/")
    Call<Device> post(@Path("identifier") String identifier, @Body DeviceBody body);
}
