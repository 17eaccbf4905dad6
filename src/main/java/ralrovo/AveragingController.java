/*
 * Fetches averaged environmental and accelerometer readings for one container from the cloud
 * service. It can fetch a single average over a time range, or a list of averages, one for each
 * consecutive hourly, daily or monthly bucket. Dates are turned into strings by ISODateAdapter and
 * sent, with the container's identifier, through a ContainerService built by ServiceGenerator.
 * Requests run on the RxJava io scheduler, and results come back on the Android main thread
 * through AveragingCallback or AveragingCallbackList. Both callback classes have empty methods, so
 * callers override the ones they need. Gson fills the response classes from the JSON keys named in
 * their annotations.
 */
package ralrovo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import ralrovo.exception.CloudException;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Response;

public final class AveragingController {

    /**
     * Set once by the package-private constructor; its identifier scopes every request made here.
     */
    private Container container;

    AveragingController(Container container) {
        this.container = container;
    }

    /**
     * Retrieves the Averaged results for accelerometer and environmental data between the provided time range
     * @param dateTimeFrom the start date time to pull data from
     * @param dateTimeTo the end date time to pull data from
     * @param callback callback to handle the result
     */
    public void getAverageData(final Date dateTimeFrom, final Date dateTimeTo, final AveragingCallback callback) {
        ISODateAdapter adapter = new ISODateAdapter();
        // A null bound stays a null string and is passed on unserialized, so the service receives
        // no value for that end of the range.
        String dateTimeFromAsString = null;
        String dateTimeToAsString = null;
        if (null != dateTimeFrom) {
            dateTimeFromAsString = adapter.serializeToString(dateTimeFrom);
        }
        if (null != dateTimeTo) {
            dateTimeToAsString = adapter.serializeToString(dateTimeTo);
        }

        // A fresh service is created for each call; nothing is cached between requests.
        ServiceGenerator.createService(ContainerService.class)
                        .getAverageDataObservableResponse(container.getIdentifier(),
                                                          dateTimeFromAsString,
                                                          dateTimeToAsString)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            (Response<AveragingResponse> response) -> {
                                // Retrofit counts only HTTP codes 200 to 299 as successful; any
                                // other code is reported as Unknown with a null cause, because no
                                // exception exists to wrap.
                                if (response.isSuccessful()) {
                                    if (null != callback) {
                                        callback.onSuccess(response.body());
                                    }
                                } else {
                                    if (null != callback) {
                                        callback.onFailure(new CloudException.Unknown(null));
                                    }
                                }
                            },
                            throwable -> {
                                // Network and parsing errors arrive here instead of as a Response,
                                // and their cause is kept inside Unknown.
                                if(null != callback) {
                                    callback.onFailure(new CloudException.Unknown(throwable));
                                }
                            }
                        );
    }

    /**
     * Splits the range into contiguous buckets of the filter's width, requests an average for
     * each, and returns all the results together, in bucket order. dateTimeFrom, dateTimeTo,
     * filter and callbackList must be non-null, because all four are dereferenced.
     */
    public void getAverageDataByFilter(final Date dateTimeFrom, final Date dateTimeTo, final AveragingFilter filter, final AveragingCallbackList callbackList) {
        List<Observable<AveragingResponse>> averageByFilterList = new ArrayList<>();
        ContainerService containerService = ServiceGenerator.createService(ContainerService.class);

        // Calendar.getInstance uses the default time zone, so DAILY and MONTHLY steps follow local
        // calendar days, and a day that crosses a clock change lasts 23 or 25 hours.
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTimeFrom);
        Date start = null;
        Date end = null;
        // The last bucket may run past dateTimeTo: with 10:30 to 12:00 and HOURLY, the buckets are
        // 10:30 to 11:30 and 11:30 to 12:30. If from is not before to, no buckets are made, zip
        // over an empty list completes without emitting, and neither callback runs.
        while (cal.getTimeInMillis() < dateTimeTo.getTime()) {
            start = cal.getTime();
            switch (filter) {

                case HOURLY:
                    cal.add(Calendar.HOUR, 1);
                    break;
                case DAILY:
                    cal.add(Calendar.DATE, 1);
                    break;
                case MONTHLY:
                    // Adding a month clamps the day: Jan 31 becomes Feb 28 in a non-leap year, and
                    // later buckets then continue from the 28th.
                    cal.add(Calendar.MONTH, 1);
                    break;
            }

            // Each end becomes the next start, so neighbouring buckets share a boundary.
            end = cal.getTime();

            // Queue for execution...
            averageByFilterList.add(
                    containerService.getAverageDataObservable(container.getIdentifier(),
                                                              convert(start),
                                                              convert(end))
            );
        }

        // Retrofit's RxJava observables send nothing until subscribed, so every request starts
        // here. zip emits once, after every bucket has answered, and any single failure ends the
        // whole call with one onFailure.
        Observable.zip(averageByFilterList, new Function<Object[], List<AveragingResponse>>() {
            // args holds one result per bucket, in the same order as averageByFilterList.
            @Override
            public List<AveragingResponse> apply(Object[] args) throws Exception {
                List<AveragingResponse> averageResponseList = new ArrayList<AveragingResponse>();
                for (Object arg : args) {
                    if (null != arg) {
                        averageResponseList.add((AveragingResponse) arg);
                    }
                }
                return averageResponseList;
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
                callbackList::onSuccess,
                throwable -> {
                    // Unlike getAverageData, this path reports only thrown errors, and it calls
                    // callbackList without a null check.
                    callbackList.onFailure(new CloudException.Unknown(throwable));
                }

        );


    }

    /**
     * Serializes one bucket bound; the bounds built by the loop are never null.
     */
    private String convert(Date date) {
        ISODateAdapter adapter = new ISODateAdapter();
        return adapter.serializeToString(date);
    }

    /**
     * Sets the bucket width used by getAverageDataByFilter.
     */
    public enum AveragingFilter {
        HOURLY,
        DAILY,
        MONTHLY
    }

    public static class AveragingResponse {
        /**
         * Gson leaves an object field null when its key is missing from the JSON.
         */
        @SerializedName("ambientWeightedAverage")
        private EnvironmentalAverageResponse environmentalAverageResponse;
        @SerializedName("accelerometerWeightedAverage")
        private AccelerometerAverageResponse accelerometerAverageResponse;

        public EnvironmentalAverageResponse getEnvironmentalAverageResponse() {
            return environmentalAverageResponse;
        }

        public AccelerometerAverageResponse getAccelerometerAverageResponse() {
            return accelerometerAverageResponse;
        }
    }

    /**
     * The JSON keys mark the units, C for temperature and RH for humidity. The sample fields hold
     * single data points, while the averages are plain doubles, which stay 0.0 if their key is
     * missing.
     */
    public static class EnvironmentalAverageResponse {
        @SerializedName("highTemperatureCSample")
        private DataPoint.GenericDataPoint maxTemperature;
        @SerializedName("lowTemperatureCSample")
        private DataPoint.GenericDataPoint minTemperature;
        @SerializedName("highHumidityRHSample")
        private DataPoint.GenericDataPoint maxHumidity;
        @SerializedName("lowHumidityRHSample")
        private DataPoint.GenericDataPoint minHumidity;
        @SerializedName("averageTemperatureC")
        private double averageTemperature;
        @SerializedName("averageHumidityRH")
        private double averageHumidity;

        public DataPoint.GenericDataPoint getMaxTemperature() {
            return maxTemperature;
        }

        public DataPoint.GenericDataPoint getMinTemperature() {
            return minTemperature;
        }

        public DataPoint.GenericDataPoint getMaxHumidity() {
            return maxHumidity;
        }

        public DataPoint.GenericDataPoint getMinHumidity() {
            return minHumidity;
        }

        public double getAverageTemperature() {
            return averageTemperature;
        }

        public double getAverageHumidity() {
            return averageHumidity;
        }
    }

    /**
     * The JSON keys give every value as a magnitude in G; a missing averageMagnitudeG reads as
     * 0.0.
     */
    public static class AccelerometerAverageResponse {
        @SerializedName("highMagnitudeGSample")
        private DataPoint.GenericDataPoint maxAcceleration;
        @SerializedName("lowMagnitudeGSample")
        private DataPoint.GenericDataPoint minAcceleration;
        @SerializedName("averageMagnitudeG")
        private double averageAcceleration;

        public DataPoint.GenericDataPoint getMaxAcceleration() {
            return maxAcceleration;
        }

        public DataPoint.GenericDataPoint getMinAcceleration() {
            return minAcceleration;
        }

        public double getAverageAcceleration() {
            return averageAcceleration;
        }
    }

    /**
     * Both methods run on the Android main thread, and getAverageData skips them when the callback
     * is null.
     */
    public static class AveragingCallback {

        public void onSuccess(AveragingResponse averagingResponse) {

        }

        public void onFailure(Throwable error) {

        }

    }

    /**
     * onSuccess receives one response per bucket, oldest first.
     */
    public static class AveragingCallbackList {

        public void onSuccess(List<AveragingResponse> averagingResponses) {

        }

        public void onFailure(Throwable error) {

        }

    }

}
