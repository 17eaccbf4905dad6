/*
 * Holds one container's batches of battery, ambient, accelerometer, activity and error samples
 * under the server's JSON names, and is also Java-serializable. Every list starts null and is
 * created by its add method on first use; later calls append, so several batches merge into one
 * body. toString reports per-list counts for logging.
 */
package ralrovo;

import ralrovo.DataPointBody.AccelerometerDataPointBody;
import ralrovo.DataPointBody.BatteryDataPointBody;
import ralrovo.DataPointBody.EnvironmentalDataPointBody;
import ralrovo.DataPointBody.ErrorCodeDataPoint;
import ralrovo.DataPointBody.MovingActivityDataPointBody;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ContainerDataBody implements Serializable {

    /**
     * Changing this value makes Java-serialized copies written earlier fail to read back.
     */
    private static final long serialVersionUID = 268435456L;
    @SerializedName("containerId")
    String identifier;

    @SerializedName("batterySamples")
    List<BatteryDataPointBody> batteryDataPointBodies;

    @SerializedName("ambientSamples")
    List<EnvironmentalDataPointBody> environmentalDataPointBodies;

    @SerializedName("accelerometerSamples")
    List<AccelerometerDataPointBody> accelerometerDataPointBodies;

    @SerializedName("activitySamples")
    List<MovingActivityDataPointBody> movingActivityDataPointBodies;

    @SerializedName("errorStateSamples")
    List<ErrorCodeDataPoint> errorStateDataPointBodies;

    @Override
    public String toString() {
        // A null list counts as zero: with no battery list and two ambient samples the text reads
        // battery count: 0 env count: 2.
        int batteryDataPointBodiesNumber = batteryDataPointBodies != null ? batteryDataPointBodies.size() : 0;
        int environmentalDataPointBodiesNumber = environmentalDataPointBodies != null ? environmentalDataPointBodies.size() : 0;
        int accelerometerDataPointBodiesNumber = accelerometerDataPointBodies != null ? accelerometerDataPointBodies.size() : 0;
        int movingActivityDataPointBodiesNumber = movingActivityDataPointBodies != null ? movingActivityDataPointBodies.size() : 0;
        int errorStateDataPointBodiesNumber = errorStateDataPointBodies != null ? errorStateDataPointBodies.size() : 0;
        // The timestamp is taken when toString runs, not from the samples; accelerometer counts
        // are labelled impact.
        return " Timestamp: " + (new Date()).toString() + " container: " + identifier + " battery count: " + batteryDataPointBodiesNumber + " env count: " + environmentalDataPointBodiesNumber + " impact count: " + accelerometerDataPointBodiesNumber + " activity count: " + movingActivityDataPointBodiesNumber + " err count: " + errorStateDataPointBodiesNumber;
    }

    void addAccelerometerDataPointBodies(List<AccelerometerDataPointBody> list)
    {
        // Lists stay null until first used, so categories never added remain null and Gson, with
        // default settings, leaves them out of the JSON.
        if (accelerometerDataPointBodies == null)
            accelerometerDataPointBodies = new ArrayList<>();

        // addAll keeps duplicates and order; a null list argument throws NullPointerException.
        accelerometerDataPointBodies.addAll(list);
    }

    void addMovingActivityDataPointBodies(List<MovingActivityDataPointBody> list)
    {
        if (movingActivityDataPointBodies == null)
            movingActivityDataPointBodies = new ArrayList<>();

        movingActivityDataPointBodies.addAll(list);
    }

    void addBatteryDataPointBodies(List<BatteryDataPointBody> list)
    {
        if (batteryDataPointBodies == null)
            batteryDataPointBodies = new ArrayList<>();

        batteryDataPointBodies.addAll(list);
    }

    void addEnvironmentalDataPointBodies(List<EnvironmentalDataPointBody> list)
    {
        if (environmentalDataPointBodies == null)
            environmentalDataPointBodies = new ArrayList<>();

        environmentalDataPointBodies.addAll(list);
    }

    void addErrorStateDataPointBodies(List<ErrorCodeDataPoint> list)
    {
        if (errorStateDataPointBodies == null)
            errorStateDataPointBodies = new ArrayList<>();

        // Like the other adders, this only appends; it never clears, sorts or deduplicates.
        errorStateDataPointBodies.addAll(list);
    }
}
