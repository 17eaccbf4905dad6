/*
 * Models single readings from a device as DataPoint subclasses that share a measurement date and
 * an ingestion timestamp. They are serialized both through Java serialization and, via the
 * SerializedName annotations, as JSON. The fromByteArray factories decode a raw payload. In it,
 * bytes 0 to 5 hold the time since the reading, which setDateFromByteArray hands to
 * DataUpdater.getTime. Later bytes hold little-endian 16-bit values built with getUnsigned.
 * BatteryDataPoint can also link to a Container, and then scores the recent average of that
 * container's battery readings instead of its own value.
 */
package ralrovo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * Base class for Data Points. A data point represents a single reading from a device,
 * along with the timestamp.
 *
 */
public class DataPoint implements Serializable {

    private static final int INTERNAL_VERSION_ID = 0;
    private static final long serialVersionUID = 0x10000000;

    /**
     * Timestamp for when the data point was measured.
     */
    @SerializedName("timestamp")
    private Date date;

    /**
     * None of the fromByteArray factories set this, so it stays null until setIngestionTimestamp
     * is called.
     */
    @SerializedName("ingestionTimestamp")
    private Date ingestionTimestamp;

    /**
     *   Data point with generic number value after decimal point
     */
    public static class GenericDataPoint extends DataPoint implements Serializable {
        @SerializedName("sample")
        private double sample;

        public double getSample() {
            return sample;
        }

        void setSample(double sample) {this.sample = sample;}
        
    }

    /**
     *    Data point representing PIO values
     */
    public static class PIODataPoint extends DataPoint implements Serializable {

        private byte PIO;

        public byte getPIO() {
            return PIO;
        }

        void setPIO(byte pio) {PIO = pio;}
    }

    public static int getUnsigned(byte x)
    {
        // Masks off sign extension so a byte reads as 0 to 255; for example -1 (0xFF) becomes 255.
        return ( x & 0xFF );
    }

    /**
     *   Data point containing accelerometer reading.
     */
    public static class AccelerometerDataPoint extends DataPoint implements Serializable {
        @SerializedName("magnitudeG")
        private double magnitude;
        private double x;
        private double y;
        private double z;

        public static DataPoint.AccelerometerDataPoint fromByteArray(byte[] readData)
        {
            // Builds a signed little-endian 16-bit value: the high byte keeps its sign through the
            // shift and the low byte is added unsigned. For byte 7 = 0xFF and byte 6 = 0xE0 this
            // gives -256 + 224 = -32. The payload needs at least 12 bytes.
            int rawX = (readData[7] << 8) + getUnsigned(readData[6]);
            int rawY = (readData[9] << 8) + getUnsigned(readData[8]);
            int rawZ = (readData[11] << 8) + getUnsigned(readData[10]);

            double x = rawX;
            double y = rawY;
            double z = rawZ;
            // Each axis is multiplied by 31.25 and divided by 1000 for the magnitude, while the
            // stored x, y and z keep only the 31.25 factor. A raw value of -32 gives -1000 stored
            // and -1.0 in the magnitude sum.
            double xInG = x * 31.25 / 1000;
            double yInG = y * 31.25 / 1000;
            double zInG = z * 31.25 / 1000;

            // Euclidean length of the three scaled axes; for example 0, 0 and -1.0 give 1.0.
            double amplitude = Math.sqrt(xInG * xInG + yInG * yInG + zInG * zInG);
            DataPoint.AccelerometerDataPoint newPoint = new DataPoint.AccelerometerDataPoint();
            newPoint.setDateFromByteArray(readData);
            newPoint.setMagnitude(amplitude);
            newPoint.setX(x * 31.25);
            newPoint.setY(y * 31.25);
            newPoint.setZ(z * 31.25);

            return newPoint;
        }

        public double getMagnitude() {
            return magnitude;
        }

        void setMagnitude(double accelerometerReading) {
            this.magnitude = accelerometerReading;
        }

        public double getX() {
            return this.x;
        }

        void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return this.y;
        }

        void setY(double y) {
            this.y = y;
        }

        public double getZ() {
            return this.z;
        }

        void setZ(double z) {
            this.z = z;
        }
    }

    /**
     *   Data point containing moving activity of the tag  (MOVING / NOT_MOVING)
     */
    public static class MovingActivityDataPoint extends DataPoint implements Serializable {
        enum Activity {
            MOVING,
            NOT_MOVING
        }

        private int movingActivityStatus = 0;

        public static DataPoint.MovingActivityDataPoint fromByteArray(byte[] readData)
        {
            // Only byte 6 is read, as 0 to 255, and no timestamp is decoded for this type.
            int status = getUnsigned(readData[6]);

            DataPoint.MovingActivityDataPoint newPoint = new DataPoint.MovingActivityDataPoint();
            newPoint.setMovingActivityStatus(status);
            return newPoint;
        }

        public Activity getMovingActivityStatus() {
            // Only a status of exactly 1 counts as MOVING; 0, 2 or any other value reports
            // NOT_MOVING, while getState returns the raw number.
            if(movingActivityStatus == 0x1) {
                return Activity.MOVING;
            }
            return Activity.NOT_MOVING;
        }

        public int getState(){
            return this.movingActivityStatus;
        }

        public void setMovingActivityStatus(int status) {this.movingActivityStatus = status;}
    }

    public static class ConnectionDataPoint extends DataPoint implements Serializable {
        @SerializedName("state")
        private String state;
        @SerializedName("reason")
        private String reason;
        @SerializedName("hubId")
        private String hubId;

        public ConnectionDataPoint(){

        }

        public String getState(){
            return this.state;
        }

        public void setState(String state){
            this.state = state;
        }

        public String getReason(){ return this.reason; }

        public void setReason(String reason) { this.reason = reason; }

        public String getHubId(){ return this.hubId; }

        public void setHubId(String id) { this.hubId = id; }
    }

    public static class AIODataPoint extends DataPoint implements Serializable {
        private double[] AIO;

        public double[] getAIO() {
            return AIO;
        }

        void setAIO(double[] aios) {AIO = aios;}

    }

    public static class EnvironmentalDataPoint extends DataPoint implements Serializable {
        /**
         * Temperature measured in degrees Celsius.
         */
        @SerializedName("temperatureC")
        private double temperature;

        /**
         * Humidity represented as a %.
         */
        @SerializedName("humidityRH")
        private double humidity;

        public static DataPoint.EnvironmentalDataPoint fromByteArray(byte[] readData)
        {
            // Uses the same little-endian signed decoding as the accelerometer, from bytes 6-7 and
            // 8-9, so the payload needs at least 10 bytes.
            int rawHumidity = (readData[7] << 8) + getUnsigned(readData[6]);
            int rawTemperature = (readData[9] << 8) + getUnsigned(readData[8]);

            DataPoint.EnvironmentalDataPoint newPoint = new DataPoint.EnvironmentalDataPoint();
            newPoint.setDateFromByteArray(readData);
            // Values arrive in hundredths: temperature bytes 0xC4 and 0x09 give 2500, which
            // becomes 25.0.
            newPoint.setHumidity(rawHumidity/100.0);
            newPoint.setTemperature(rawTemperature/100.0);
            return newPoint;
        }

        public double getHumidity() {
            return humidity;
        }

        void setHumidity(double humidity) {
            this.humidity = humidity;
        }

        public double getTemperature() {
            return temperature;
        }

        void setTemperature(double temperature) {
            this.temperature = temperature;
        }
    }

    public static class BatteryDataPoint extends DataPoint implements Serializable {
        @SerializedName("level")
        private int battery;

        /**
         * Optional link back to a container. When it is set, getScaledBattery reads that
         * container's battery list rather than this point's own level.
         */
        private Container parentContainer;

        public int getBattery() {
            return battery;
        }

        void setBattery(int battery){
            this.battery = battery;
        }

        public int getScaledBattery() {
            float scaledBattery = battery;
            if (parentContainer != null) {
                // The latest time comes from the container's last battery entry, not from this
                // point, so the list must not be empty, and the result can differ from this
                // point's own level.
                parentContainer.updateBatteryAverage();
                int sum = 0;
                int total = 0;
                long latestDate = parentContainer.getBatteryData().get(parentContainer.getBatteryData().size() - 1).getDate().getTime();
                // average the readings taken within one hour of the latest one
                for (int i = parentContainer.getBatteryData().size() - 1; i >= 0; i--) {
                    DataPoint.BatteryDataPoint point = parentContainer.getBatteryData().get(i);
                    // Walks back from the end and stops at the first entry more than 3600000 ms
                    // from the latest. The last entry is 0 ms from itself and always counts, so
                    // total is at least 1.
                    if (Math.abs(latestDate - point.getDate().getTime()) > 3600000) {
                        break;
                    }
                    total++;
                    sum += point.getBattery();
                }
                scaledBattery = (float) sum / total;
            }
            // Maps the range 60 to 100 linearly onto 0 to 100 and clamps. An average of 80 gives
            // (80 - 60) * 100 / 40 = 50, 55 gives 0, and 105 gives 100. The int cast truncates, so
            // 79.9 becomes 49.
            scaledBattery -= 60f;
            scaledBattery *= 100f;
            scaledBattery /= 40f;//(100 - 60)
            if (scaledBattery < 0) {
                scaledBattery = 0;
            } else if (scaledBattery > 100) {
                scaledBattery = 100;
            }
            return (int) scaledBattery;
        }

        public Container getParentContainer() {
            return parentContainer;
        }

        public void setParentContainer(Container c) {
            parentContainer = c;
        }
    }

    public static class ActivityDataPoint extends DataPoint implements Serializable {
        //activity bit
        private boolean activity;

        public boolean getActivity(){
            return this.activity;
        }

        void setActivity(boolean activityBit){
            this.activity = activityBit;
        }
    }

    public static class ErrorCodeDataPoint extends DataPoint implements Serializable {
        /**
         * Error code as provided by the device.
         */
        @SerializedName("errorState")
        private byte errorCode;

        public byte getErrorCode() {
            return errorCode;
        }

        void setErrorCode(byte errorCode) {
            this.errorCode = errorCode;
        }

    }

    /**
     * Get the date when this data point was recorded.
     *
     * @return Date
     */
    public Date getDate() {
        return date;
    }

    void setDate(Date date) {
        this.date = date;
    }

    public void setDateFromByteArray(byte[] readData) {
        // DataUpdater.getTime turns bytes 0 to 5 into the seconds between the reading and now. The
        // cast to long below applies before the multiplication, so 12.7 seconds moves the date
        // back 12000 ms.
        double timeElapsedInSeconds = DataUpdater.getTime(Arrays.copyOfRange(readData, 0, 6));
        // record when the reading was performed
        Date parsedDate = new Date();
        // subtract the seconds since the read was taken from the current date/time
        parsedDate.setTime(parsedDate.getTime() - ((long) timeElapsedInSeconds * 1000));
        setDate(parsedDate);
    }

    public Date getIngestionTimestamp() {
        return ingestionTimestamp;
    }

    public void setIngestionTimestamp(Date ingestionTimestamp) {
        this.ingestionTimestamp = ingestionTimestamp;
    }

}
