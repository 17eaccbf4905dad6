/*
 * Builds Retrofit service implementations for the cloud API, each with its own OkHttp client whose
 * interceptor sets the Accept header and, when credentials exist, an Authorization header. The
 * shared client builder fixes 60-second connect and read timeouts. The shared Retrofit builder
 * fixes the base URL, a Gson converter with an ISO date adapter and the RxJava2 call adapter. Each
 * service-creating method builds a client, attaches it to the shared Retrofit builder and returns
 * retrofit.create for the given interface.
 */
package ralrovo;

import android.util.Base64;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {

    private static OkHttpClient.Builder httpClienBuilder = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS);

    // Custom date deserializer for ISO formatted dates
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class,new ISODateAdapter())
            .create();

    /**
     * getBaseURL runs once, when this class is initialized, so the system property or the
     * configured server must be in place before first use; later changes do not move the base URL.
     */
    private static Retrofit.Builder retrofitBuilder =
            new Retrofit.Builder()
                    .baseUrl(getBaseURL())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create());


    /**
     * Returns null if the configured server matches none of the cases. The system property
     * ralrovo.cloud.url, when set, names the server instead (the cloud stand-in in tests).
     */
    static String getBaseURL() {

        String baseURL = System.getProperty("ralrovo.cloud.url");
        if (baseURL != null)
            return baseURL;

        // Without the property, the server comes from SystemManager.shared(), which is null until
        // startWithConfig has succeeded, so the SDK must be started first.
        switch (SystemManager.shared().getConfig().getServer()) {

            case SERVER_DEVELOPMENT:
                baseURL = "https://dev.sensor-cloud.example/v1/";
                break;

            case SERVER_STAGING:
                baseURL = "https://staging.sensor-cloud.example/v1/";
                break;

            case SERVER_PRODUCTION:
                baseURL = "https://api.sensor-cloud.example/v1/";
                break;
        }

        return baseURL;
    }

    public static <S> S createService(Class<S> serviceClass) {
        return createService(serviceClass, SystemManager.shared().getCloud().getUser().getCredential(), "application/json");
    }

    public static <S> S createServiceForImage(Class<S> serviceClass) {
        return createService(serviceClass, SystemManager.shared().getCloud().getUser().getCredential(), "*/*");
    }

    /**
     * Returns null when either argument is null, so callers must check the result.
     */
    public static <S> S createService(Class<S> serviceClass, String username, String password) {
        if (username != null && password != null) {
            String credentials = username + ":" + password;
            // NO_WRAP keeps the Base64 text on one line with no trailing newline, as a header
            // value requires; for username u and password p the header is Basic dTpw.
            final String basic =
                    "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

            // Each service gets a client of its own: the shared settings plus this one interceptor.
            OkHttpClient client = httpClienBuilder.build().newBuilder().addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request original = chain.request();

                    // header replaces any existing value of the same name, and the request's
                    // method and body carry over unchanged.
                    Request request = original.newBuilder()
                            .header("Authorization", basic)
                            .header("Accept", "application/json")
                            .method(original.method(), original.body())
                            .build();

                    return chain.proceed(request);
                }
            }).build();
            // client replaces whatever client an earlier call left on the shared builder; the
            // Retrofit built here keeps this one.
            Retrofit retrofit = retrofitBuilder.client(client).build();
            return retrofit.create(serviceClass);
        }
        return null;
    }


    public static <S> S createServiceWithoutToken(Class<S> serviceClass) {
        OkHttpClient client = httpClienBuilder.build().newBuilder().addInterceptor((chain) -> {
            Request original = chain.request();

            Request request = original.newBuilder()
                    .header("Accept", "application/json")
                    .method(original.method(), original.body())
                    .build();

            return chain.proceed(request);
        }).build();
        Retrofit retrofit = retrofitBuilder.client(client).build();
        return retrofit.create(serviceClass);
    }


    /**
     * With a null credential the service goes through createServiceWithoutToken and sends no
     * Authorization header. Otherwise the header is tokenType, a space and accessToken, for
     * example Bearer abc123. The interceptor reads both values on every request, so later changes
     * to the same credential object are picked up.
     */
    static <S> S createService(Class<S> serviceClass, OAuth2Credential credential, final String contentType) {

        if (credential != null) {

            OkHttpClient client = httpClienBuilder.build().newBuilder().addInterceptor((chain) -> {

                Request original = chain.request();

                Request request = original.newBuilder()
                        .header("Accept", contentType)
                        .header("Authorization", credential.getTokenType() + " " + credential.getAccessToken())
                        .method(original.method(), original.body())
                        .build();

                return chain.proceed(request);
            }).build();
            Retrofit retrofit = retrofitBuilder.client(client).build();
            return retrofit.create(serviceClass);
        }
        else {
            return createServiceWithoutToken(serviceClass);
        }

    }


}
