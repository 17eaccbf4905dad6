/*
 * Requests pages of one container's recorded data from the cloud and hands the parsed result to a
 * PagingCallback. Each get method turns the Date bounds into ISO strings with ISODateAdapter and
 * the PagingType into the server's page format name, then sends the request through a Retrofit
 * ContainerService. On success it calls fixPagingType so the metadata type is set from the format
 * the server returned. Error statuses and network errors both reach the callback as
 * CloudException.Unknown, and a null callback drops the result. The nested classes are the Gson
 * shapes of the responses: a metadata block plus a sample list, and for the container response one
 * sub-page per data kind.
 */
package ralrovo;

import ralrovo.exception.CloudException;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public final class PagingController {
    /**
     * The identifier of this container is sent with every request.
     */
    private Container container = null;

    PagingController(Container container) {
        this.container = container;
    }

    /**
     * Unlike the other get methods, this one fills in null bounds: a missing start becomes seven
     * days before now and a missing end becomes now, so a call with both null asks for the last
     * week.
     */
    public void getContainerData(Date start, Date end, int amount, PagingType type, final PagingCallback callback) {
        ISODateAdapter isoDateAdapter = new ISODateAdapter();

        String startIsoDate;
        if (start != null) {
            startIsoDate = isoDateAdapter.serializeToString(start);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Calendar.add rolls month and year as needed, so going back seven days from early
            // January lands in the previous December.
            cal.add(Calendar.DAY_OF_YEAR, -7);
            startIsoDate = isoDateAdapter.serializeToString(cal.getTime());
        }

        String endIsoDate;
        if (end != null) {
            endIsoDate = isoDateAdapter.serializeToString(end);
        } else {
            endIsoDate = isoDateAdapter.serializeToString(new Date());
        }

        // type must not be null, since a switch on a null enum throws NullPointerException.
        String typeString = getTypeAsString(type);

        ContainerService userService = ServiceGenerator.createService(ContainerService.class);
        Call<ContainerPagingResponse> call = userService.getContainerData(this.container.getIdentifier(), startIsoDate, endIsoDate, amount, typeString);
        // enqueue returns at once; this callback runs later, when the response or the failure
        // arrives.
        call.enqueue(new retrofit2.Callback<ContainerPagingResponse>() {
            @Override
            public void onResponse(Call<ContainerPagingResponse> call, Response<ContainerPagingResponse> response) {
                if (response.isSuccessful()) {
                    if (callback != null) {
                        // If success, call onSuccess.
                        ContainerPagingResponse userResponse = response.body();
                        // The container response sets the type in its sub-pages, not in its own
                        // metadata.
                        userResponse.fixPagingType();
                        callback.onSuccess(userResponse);
                    }
                } else {
                    if (callback != null) {
                        // Convert these errors into something for developers to handle.
                        callback.onFailure(new CloudException.Unknown(new Throwable(response.message())));
                    }
                }
            }

            @Override
            public void onFailure(Call<ContainerPagingResponse> call, Throwable t) {
                if (callback != null) {
                    // Network and conversion failures keep their original throwable as the cause.
                    callback.onFailure(new CloudException.Unknown(t));
                }
            }
        });
    }

    /**
     * Maps each PagingType to the page format name the server expects; for example
     * PAGING_TYPE_DISTRIBUTED becomes "TakeEach" and PAGING_TYPE_LAST_INGESTION becomes
     * "TakeLastIngestion". Each of the five constants has a case.
     */
    private String getTypeAsString(PagingType type) {
        String ret = null;
        switch (type) {
            case PAGING_TYPE_FIRST:
                ret = "TakeFirst";
                break;

            case PAGING_TYPE_LAST:
                ret = "TakeLast";
                break;

            case PAGING_TYPE_DISTRIBUTED:
                ret = "TakeEach";
                break;

            case PAGING_TYPE_FIRST_INGESTION:
                ret = "TakeFirstIngestion";
                break;

            case PAGING_TYPE_LAST_INGESTION:
                ret = "TakeLastIngestion";
                break;
        }
        return ret;
    }

    /**
     * Null start or end is handed to the service as null, with no default range filled in.
     */
    public void getEnvData(Date start, Date end, int amount, PagingType type, final PagingCallback callback) {
        ISODateAdapter isoDateAdapter = new ISODateAdapter();

        String startIsoDate = null;
        if (start != null) {
            startIsoDate = isoDateAdapter.serializeToString(start);
        }

        String endIsoDate = null;
        if (end != null) {
            endIsoDate = isoDateAdapter.serializeToString(end);
        }

        String typeString = getTypeAsString(type);

        ContainerService userService = ServiceGenerator.createService(ContainerService.class);
        Call<EnvironmentalPagingResponse> call = userService.getEnvData(this.container.getIdentifier(), startIsoDate, endIsoDate, amount, typeString);
        call.enqueue(new retrofit2.Callback<EnvironmentalPagingResponse>() {
            @Override
            public void onResponse(Call<EnvironmentalPagingResponse> call, Response<EnvironmentalPagingResponse> response) {
                if (response.isSuccessful()) {
                    if (callback != null) {
                        EnvironmentalPagingResponse envResponse = response.body();
                        // Sets metadata.type from the returned pageFormat, so the body must carry
                        // its pageMetadata block.
                        envResponse.metadata.fixPagingType();
                        callback.onSuccess(envResponse);
                    }
                } else {
                    if (callback != null) {
                        // Convert these errors into something for developers to handle.
                        callback.onFailure(new CloudException.Unknown(new Throwable(response.message())));
                    }
                }
            }

            @Override
            public void onFailure(Call<EnvironmentalPagingResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(new CloudException.Unknown(t));
                }
            }
        });
    }

    /**
     * Same flow for connection samples; null bounds are passed on as null.
     */
    public void getConncectionData(Date start, Date end, int amount, PagingType type, final PagingCallback callback) {
        ISODateAdapter isoDateAdapter = new ISODateAdapter();

        String startIsoDate = null;
        if (start != null) {
            startIsoDate = isoDateAdapter.serializeToString(start);
        }

        String endIsoDate = null;
        if (end != null) {
            endIsoDate = isoDateAdapter.serializeToString(end);
        }

        String typeString = getTypeAsString(type);

        ContainerService userService = ServiceGenerator.createService(ContainerService.class);
        Call<ConnectionPagingResponse> call = userService.getConnection(this.container.getIdentifier(), startIsoDate, endIsoDate, amount, typeString);
        call.enqueue(new retrofit2.Callback<ConnectionPagingResponse>() {
            @Override
            public void onResponse(Call<ConnectionPagingResponse> call, Response<ConnectionPagingResponse> response) {
                if (response.isSuccessful()) {
                    if (callback != null) {
                        ConnectionPagingResponse connResponse = response.body();
                        // Connection pages get their type set here, though not when they arrive
                        // inside a container response.
                        connResponse.metadata.fixPagingType();
                        callback.onSuccess(connResponse);
                    }
                } else {
                    if (callback != null) {
                        // Convert these errors into something for developers to handle.
                        callback.onFailure(new CloudException.Unknown(new Throwable(response.message())));
                    }
                }
            }

            @Override
            public void onFailure(Call<ConnectionPagingResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(new CloudException.Unknown(t));
                }
            }
        });
    }

    /**
     * Same flow for battery samples; null bounds are passed on as null.
     */
    public void getBatteryData(Date start, Date end, int amount, PagingType type, final PagingCallback callback) {

        ISODateAdapter isoDateAdapter = new ISODateAdapter();

        String startIsoDate = null;
        if (start != null) {
            startIsoDate = isoDateAdapter.serializeToString(start);
        }

        String endIsoDate = null;
        if (end != null) {
            endIsoDate = isoDateAdapter.serializeToString(end);
        }

        String typeString = getTypeAsString(type);

        ContainerService userService = ServiceGenerator.createService(ContainerService.class);
        Call<BatteryPagingResponse> call = userService.getBatteryData(this.container.getIdentifier(), startIsoDate, endIsoDate, amount, typeString);
        call.enqueue(new retrofit2.Callback<BatteryPagingResponse>() {
            @Override
            public void onResponse(Call<BatteryPagingResponse> call, Response<BatteryPagingResponse> response) {
                if (response.isSuccessful()) {
                    if (callback != null) {
                        BatteryPagingResponse batteryResponse = response.body();
                        batteryResponse.metadata.fixPagingType();
                        callback.onSuccess(batteryResponse);
                    }
                } else {
                    if (callback != null) {
                        // Convert these errors into something for developers to handle.
                        callback.onFailure(new CloudException.Unknown(new Throwable(response.message())));
                    }
                }
            }

            @Override
            public void onFailure(Call<BatteryPagingResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(new CloudException.Unknown(t));
                }
            }
        });
    }

    /**
     * Same flow for accelerometer samples; null bounds are passed on as null.
     */
    public void getAccelerometerData(Date start, Date end, int amount, PagingType type, final PagingCallback callback) {
        ISODateAdapter isoDateAdapter = new ISODateAdapter();

        String startIsoDate = null;
        if (start != null) {
            startIsoDate = isoDateAdapter.serializeToString(start);
        }

        String endIsoDate = null;
        if (end != null) {
            endIsoDate = isoDateAdapter.serializeToString(end);
        }

        String typeString = getTypeAsString(type);

        ContainerService userService = ServiceGenerator.createService(ContainerService.class);
        Call<AccelerometerPagingResponse> call = userService.getAccelerometerData(this.container.getIdentifier(), startIsoDate, endIsoDate, amount, typeString);
        call.enqueue(new retrofit2.Callback<AccelerometerPagingResponse>() {
            @Override
            public void onResponse(Call<AccelerometerPagingResponse> call, Response<AccelerometerPagingResponse> response) {
                if (response.isSuccessful()) {
                    if (callback != null) {
                        AccelerometerPagingResponse accelerometerData = response.body();
                        accelerometerData.metadata.fixPagingType();
                        callback.onSuccess(accelerometerData);
                    }
                } else {
                    if (callback != null) {
                        // The status message is wrapped the same way as in the other get methods.
                        callback.onFailure(new CloudException.Unknown(new Throwable(response.message())));
                    }
                }
            }

            @Override
            public void onFailure(Call<AccelerometerPagingResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(new CloudException.Unknown(t));
                }
            }
        });
    }

    /**
     * Same flow for error-code samples; null bounds are passed on as null.
     */
    public void getErrorCodeData(Date start, Date end, int amount, PagingType type, final PagingCallback callback) {

        ISODateAdapter isoDateAdapter = new ISODateAdapter();

        String startIsoDate = null;
        if (start != null) {
            startIsoDate = isoDateAdapter.serializeToString(start);
        }

        String endIsoDate = null;
        if (end != null) {
            endIsoDate = isoDateAdapter.serializeToString(end);
        }

        String typeString = getTypeAsString(type);

        ContainerService userService = ServiceGenerator.createService(ContainerService.class);
        Call<ErrorCodePagingResponse> call = userService.getErrorCodeData(this.container.getIdentifier(), startIsoDate, endIsoDate, amount, typeString);
        call.enqueue(new retrofit2.Callback<ErrorCodePagingResponse>() {
            @Override
            public void onResponse(Call<ErrorCodePagingResponse> call, Response<ErrorCodePagingResponse> response) {
                if (response.isSuccessful()) {
                    if (callback != null) {
                        ErrorCodePagingResponse errorCodeResponse = response.body();
                        errorCodeResponse.metadata.fixPagingType();
                        callback.onSuccess(errorCodeResponse);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(new CloudException.Unknown(new Throwable(response.message())));
                    }
                }
            }

            @Override
            public void onFailure(Call<ErrorCodePagingResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(new CloudException.Unknown(t));
                }
            }
        });
    }

    /**
     * Each constant is sent to the server by getTypeAsString, but fixPagingType maps back only
     * DISTRIBUTED, FIRST and LAST, so the two INGESTION types never come back in getType.
     */
    public enum PagingType {
        PAGING_TYPE_DISTRIBUTED,
        PAGING_TYPE_FIRST,
        PAGING_TYPE_LAST,
        PAGING_TYPE_FIRST_INGESTION,
        PAGING_TYPE_LAST_INGESTION,
    }

    /**
     * Fields are filled from the keys named in each SerializedName annotation. The type field has none and is
     * set only by fixPagingType.
     */
    public static class PagingMetadata {
        /**
         * A key missing from the JSON leaves the value at 0.
         */
        @SerializedName("totalRecords")
        private int totalRecords = 0;

        public int getTotalRecords() {
            return this.totalRecords;
        }

        @SerializedName("totalRecordsInPage")
        private int totalRecordsInPage = 0;

        public int getTotalRecordsInPage() {
            return this.totalRecordsInPage;
        }

        @SerializedName("limit")
        private int limit = 0;

        public int getLimit() {
            return this.limit;
        }

        /**
         * null when the key is absent from the JSON.
         */
        @SerializedName("pageStart")
        private Date start;

        public Date getStart() {
            return this.start;
        }

        @SerializedName("pageEnd")
        private Date end;

        public Date getEnd() {
            return this.end;
        }

        /**
         * Stays null after fixPagingType when the server reports "TakeFirstIngestion",
         * "TakeLastIngestion" or any other name outside the three it maps.
         */
        private PagingType type;

        public PagingType getType() {
            return this.type;
        }

        /**
         * The raw format name from the server, drawn from the same names getTypeAsString produces.
         */
        @SerializedName("pageFormat")
        private String serverPageFormat;

        /**
         * Reverses getTypeAsString for three names: "TakeEach" gives PAGING_TYPE_DISTRIBUTED,
         * "TakeFirst" PAGING_TYPE_FIRST and "TakeLast" PAGING_TYPE_LAST; any other name leaves
         * type unchanged. equals is called on serverPageFormat, so pageFormat must be in the JSON.
         */
        void fixPagingType() {
            if (this.serverPageFormat.equals("TakeEach")) {
                this.type = PagingType.PAGING_TYPE_DISTRIBUTED;
            } else if (this.serverPageFormat.equals("TakeFirst")) {
                this.type = PagingType.PAGING_TYPE_FIRST;
            } else if (this.serverPageFormat.equals("TakeLast")) {
                this.type = PagingType.PAGING_TYPE_LAST;
            }
        }
    }

    /**
     * Base of every page response. PagingCallback.onSuccess receives this type, so callers cast to
     * the subclass that matches the get method they called.
     */
    public static class PagingResponse {
        @SerializedName("pageMetadata")
        PagingMetadata metadata;

        public PagingMetadata getMetadata() {
            return metadata;
        }
    }

    // For use in container data paging
    public static class ContainerPagingResponse extends PagingResponse {
        /**
         * Each sub-page is a full paging response with its own metadata and samples, and is null
         * when its key is missing.
         */
        public EnvironmentalPagingResponse getEnvironmentalPagingResponse() {
            return environmentalPagingResponse;
        }

        @SerializedName("ambientPage")
        private EnvironmentalPagingResponse environmentalPagingResponse;

        public ConnectionPagingResponse getConnectionPagingResponse() {
            return connectionPagingResponse;
        }

        @SerializedName("connectionDataPage")
        private ConnectionPagingResponse connectionPagingResponse;

        public AccelerometerPagingResponse getAccelerometerPagingResponse() {
            return accelerometerPagingResponse;
        }

        @SerializedName("accelerometerPage")
        private AccelerometerPagingResponse accelerometerPagingResponse;

        public MovingDataPagingResponse getMovingDataPagingResponse() {
            return movingDataPagingResponse;
        }

        @SerializedName("activityDataPage")
        private MovingDataPagingResponse movingDataPagingResponse;

        public BatteryPagingResponse getBatteryPagingResponse() {
            return batteryPagingResponse;
        }

        @SerializedName("batteryDataPage")
        private BatteryPagingResponse batteryPagingResponse;

        public ErrorCodePagingResponse getErrorCodePagingResponse() {
            return errorCodePagingResponse;
        }

        @SerializedName("errorStateDataPage")
        private ErrorCodePagingResponse errorCodePagingResponse;

        /**
         * Each sub-page is checked for null before use. The connection and activity sub-pages and
         * this response's own metadata are not handled here.
         */
        public void fixPagingType() {
            if (getEnvironmentalPagingResponse() != null) {
                getEnvironmentalPagingResponse().metadata.fixPagingType();
            }
            if (getAccelerometerPagingResponse() != null) {
                getAccelerometerPagingResponse().metadata.fixPagingType();
            }
            if (getBatteryPagingResponse() != null) {
                getBatteryPagingResponse().metadata.fixPagingType();
            }
            if (getErrorCodePagingResponse() != null) {
                getErrorCodePagingResponse().metadata.fixPagingType();
            }
        }
    }

    // For Use in Env Data Paging
    public static class EnvironmentalPagingResponse extends PagingResponse {
        /**
         * The JSON list under "ambientSamples" becomes EnvironmentalDataPoint objects, or null
         * when the key is absent.
         */
        @SerializedName("ambientSamples")
        private List<DataPoint.EnvironmentalDataPoint> envData;

        public List<DataPoint.EnvironmentalDataPoint> getEnvData() {
            return this.envData;
        }
    }

    public static class ConnectionPagingResponse extends PagingResponse {
        /**
         * Like the other sample lists, null when its key is absent.
         */
        @SerializedName("connectionSamples")
        private List<DataPoint.ConnectionDataPoint> connectionDataPoints;

        public List<DataPoint.ConnectionDataPoint> getConnectionDataPoints() {
            return this.connectionDataPoints;
        }
    }

    public static class BatteryPagingResponse extends PagingResponse {
        @SerializedName("batterySamples")
        private List<DataPoint.BatteryDataPoint> batteryDataPoints;

        public List<DataPoint.BatteryDataPoint> getBatteryDataPoints() {
            return this.batteryDataPoints;
        }
    }

    public static class AccelerometerPagingResponse extends PagingResponse {
        @SerializedName("accelerometerSamples")
        private List<DataPoint.AccelerometerDataPoint> accelerometerDataPoints;

        public List<DataPoint.AccelerometerDataPoint> getAccelerometerDataPoints() {
            return this.accelerometerDataPoints;
        }
    }

    public static class MovingDataPagingResponse extends PagingResponse {
        @SerializedName("activitySamples")
        private List<DataPoint.MovingActivityDataPoint> movingActivityDataPoints;

        public List<DataPoint.MovingActivityDataPoint> getMovingActivityDataPoints() {
            return this.movingActivityDataPoints;
        }
    }

    public static class ErrorCodePagingResponse extends PagingResponse {
        @SerializedName("errorStateSamples")
        private List<DataPoint.ErrorCodeDataPoint> errorCodeDataPoints;

        public List<DataPoint.ErrorCodeDataPoint> getErrorCodeDataPoints() {
            return this.errorCodeDataPoints;
        }
    }

    /**
     * Both methods do nothing by default, so a subclass overrides only what it needs. onSuccess
     * gets the subclass matching the call; for example getBatteryData delivers a
     * BatteryPagingResponse.
     */
    public static class PagingCallback {
        public void onSuccess(PagingResponse response) {
        }

        public void onFailure(Throwable t) {
        }
    }
}
