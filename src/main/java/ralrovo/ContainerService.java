/*
 * Declares the container REST endpoints as a Retrofit interface that
 * ServiceGenerator.createService turns into a client. Each method maps to an HTTP verb and a path
 * relative to the client's base URL, with the container identifier substituted. Most return Call
 * objects that callers run with enqueue, as ContainerManager does for put and delete, while the
 * averaging endpoint is also offered as RxJava Observables.
 */
package ralrovo;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit service used to communicate with containers
 *
 */
interface ContainerService {

    /**
     * ContainerBody is serialized as the request body and the reply parsed as a Container, from
     * which addContainer reads only the last-synced time.
     */
    @PUT("containers/{identifier}/")
    Call<Container> put(@Path("identifier") String identifier, @Body ContainerBody container);

    /**
     * Same path and body as put, sent with POST.
     */
    @POST("containers/{identifier}/")
    Call<Container> post(@Path("identifier") String identifier, @Body ContainerBody container);

    /**
     * Returns a Container-typed Call; removeContainer only checks whether the response is
     * successful.
     */
    @DELETE("containers/{identifier}/")
    Call<Container> delete(@Path("identifier") String identifier);

    @PUT("containers/{identifier}/data/")
    Call<ContainerDataBody> putData(@Path("identifier") String identifier, @Body ContainerDataBody data);

    /**
     * Links a device by serial number, with the authentication key sent as a query parameter
     * rather than in the body.
     */
    @PUT("containers/{identifier}/devices/{serialNumber}")
    Call<Container> link(@Path("identifier") String identifier, @Path("serialNumber") String serialNumber, @Query("deviceAuthenticationKey") String deviceAuthenticationKey);

    @DELETE("containers/{identifier}/devices/{serialNumber}")
    Call<Container> unlink(@Path("identifier") String identifier, @Path("serialNumber") String serialNumber);

    /**
     * Retrofit omits null start or end values from the query, while limit and pageFormat are
     * always sent.
     */
    @GET("containers/{identifier}/data/")
    Call<PagingController.ContainerPagingResponse> getContainerData(@Path("identifier") String identifier, @Query("start") String startTime, @Query("end") String endTime, @Query("limit") int limit, @Query("pageFormat") String pageFormat);

    /**
     * Three declarations share this path: an Observable of the body, a plain Call, and an
     * Observable of the full Response. The Observable forms need an RxJava call adapter on the
     * Retrofit instance, and the Response form delivers non-2xx replies as values instead of
     * errors.
     */
    @GET("containers/{identifier}/data/average/")
    Observable<AveragingController.AveragingResponse> getAverageDataObservable(@Path("identifier") String identifier, @Query("start") String startDate, @Query("end") String endDate);
    
    @GET("containers/{identifier}/data/average/")
    Call<AveragingController.AveragingResponse> getAverageData(@Path("identifier") String identifier, @Query("start") String startDate, @Query("end") String endDate);
    
    //rx
    @GET("containers/{identifier}/data/average/")
    Observable<Response<AveragingController.AveragingResponse>> getAverageDataObservableResponse(@Path("identifier") String identifier, @Query("start") String startDate, @Query("end") String endDate);

    @GET("containers/{identifier}/data/connection")
    Call<PagingController.ConnectionPagingResponse> getConnection(@Path("identifier") String identifier, @Query("start") String startDate, @Query("end") String endDate, @Query("limit") int limit, @Query("pageFormat") String pageFormat);

    @GET("containers/{identifier}/data/battery/")
    Call<PagingController.BatteryPagingResponse> getBatteryData(@Path("identifier") String identifier, @Query("start") String startDate, @Query("end") String endDate, @Query("limit") int limit, @Query("pageFormat") String format);

    @GET("containers/{identifier}/data/ambient/")
    Call<PagingController.EnvironmentalPagingResponse> getEnvData(@Path("identifier") String identifier, @Query("start") String startDate, @Query("end") String endDate, @Query("limit") int limit, @Query("pageFormat") String format);

    /**
     * Activity and accelerometer data come from different paths but both parse into
     * AccelerometerPagingResponse.
     */
    @GET("containers/{identifier}/data/activity/")
    Call<PagingController.AccelerometerPagingResponse> getActivityData(@Path("identifier") String identifier, @Query("start") String startDate, @Query("end") String endDate, @Query("limit") int limit, @Query("pageFormat") String format);

    @GET("containers/{identifier}/data/accelerometer/")
    Call<PagingController.AccelerometerPagingResponse> getAccelerometerData(@Path("identifier") String identifier, @Query("start") String startDate, @Query("end") String endDate, @Query("limit") int limit, @Query("pageFormat") String format);

    /**
     * Error-state history, parsed into the same paging response type that processErrorCodeData
     * reads.
     */
    @GET("containers/{identifier}/data/errorState/")
    Call<PagingController.ErrorCodePagingResponse> getErrorCodeData(@Path("identifier") String identifier, @Query("start") String startDate, @Query("end") String endDate, @Query("limit") int limit, @Query("pageFormat") String format);

}
