package ralrovo;

import com.google.a.a.c_2;

import java.io.Serializable;

/**
 * Upload form of data points, with the timestamp as a string. The JSON keys match those on
 * DataPoint.
 */
class DataPointBody implements Serializable {
    /**
     * Same value as DataPoint, so both share one serialized form version.
     */
    private static final long serialVersionUID = 0x10000000;
    @c_2(a="timestamp")
    public String dateString;
	
    public static class BatteryDataPointBody extends DataPointBody {
        @c_2(a="level")
        public int battery;
    }
	
    public static class AccelerometerDataPointBody extends DataPointBody {
        @c_2(a="magnitudeG")
        public double magnitude;
    }

    public static class MovingActivityDataPointBody extends DataPointBody {
        @c_2(a="state")
        public int state;
    }

    public static class ErrorCodeDataPoint extends DataPointBody {
        @c_2(a="errorState")
        public byte errorCode;
    }

    public static class EnvironmentalDataPointBody extends DataPointBody {
        @c_2(a = "temperatureC")
        public double temperature;

        @c_2(a = "humidityRH")
        public double humidity;
    }
}
