/*
 * JSON bodies for data points, with public fields and the timestamp held as a string. Each nested
 * class adds one reading to the shared timestamp. The keys timestamp, level, magnitudeG,
 * errorState, temperatureC and humidityRH are the same as on the DataPoint classes.
 */
package ralrovo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class DataPointBody implements Serializable {
    private static final long serialVersionUID = 0x10000000;
    @SerializedName("timestamp")
    public String dateString;
	
    public static class BatteryDataPointBody extends DataPointBody {
        @SerializedName("level")
        public int battery;
    }
	
    public static class AccelerometerDataPointBody extends DataPointBody {
        @SerializedName("magnitudeG")
        public double magnitude;
    }

    public static class MovingActivityDataPointBody extends DataPointBody {
        /**
         * Carries the raw status number, the same value MovingActivityDataPoint.getState returns.
         */
        @SerializedName("state")
        public int state;
    }

    public static class ErrorCodeDataPoint extends DataPointBody {
        @SerializedName("errorState")
        public byte errorCode;
    }

    public static class EnvironmentalDataPointBody extends DataPointBody {
        @SerializedName("temperatureC")
        public double temperature;

        @SerializedName("humidityRH")
        public double humidity;
    }
}
