package ralrovo.exception;

/**
 * Used when BLE data received from a device cannot be processed.
 */
public class DeviceBLEDataException extends RalrovoException {

    /**
     * @param throwable is the cause of the exception
     */
    public DeviceBLEDataException(Throwable throwable) {
        // This is the base for failures in decoding BLE packets. Instances of this type itself
        // have null text fields.
        super(throwable);
    }

    /**
     * Device hardware string sent invalid data.
     */
    public static class InvalidStringFormat extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public InvalidStringFormat(Throwable throwable) {
            // These subclasses share one description. The message names which reading was
            // rejected.
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Hardware string value is invalid";
            this.recoverySuggestion = "Contact developer.";
        }
    }

    /**
     * Device accelerometer mode is invalid.
     */
    public static class AccelerometerModeInvalid extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public AccelerometerModeInvalid(Throwable throwable) {
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Accelerometer mode is invalid";
            this.recoverySuggestion = "Contact developer.";
        }
    }

    /**
     * Device characteristic UUID is unknown.
     */
    public static class UnknownCharacteristic extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public UnknownCharacteristic(Throwable throwable) {
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "BLE characteristic is unrecognized";
            this.recoverySuggestion = "Contact developer.";
        }
    }

    /**
     * PIO date wasn't unique.
     */
    public static class PIODateNotUnique extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public PIODateNotUnique(Throwable throwable) {
            // Each data kind (PIO, error code, activity, moving activity, accelerometer,
            // environmental) has its own date-check types: NotUnique, WentBackInTime and Invalid.
            // The NotUnique types alone tell the user to skip the packet and only escalate if it
            // repeats; the others always say to contact the developer.
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "PIO date is not unique.";
            this.recoverySuggestion = "Ignore this data packet.  Contact developer if this " +
                    "repeats.";
        }
    }

    /**
     * PIO date went back in time.
     */
    public static class PIODateWentBackInTime extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public PIODateWentBackInTime(Throwable throwable) {
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "PIO date went back in time.";
            this.recoverySuggestion = "Contact developer.";
        }
    }

    /**
     * PIO date is invalid.
     */
    public static class PIODateInvalid extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public PIODateInvalid(Throwable throwable) {
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "PIO date is invalid.";
            this.recoverySuggestion = "Contact developer.";
        }
    }

    /**
     * The error code's date wasn't unique.
     */
    public static class ErrorCodeDateNotUnique extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public ErrorCodeDateNotUnique(Throwable throwable) {
            // Error-code dates have only a uniqueness check. This file has no back-in-time or
            // invalid type for them.
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Error code date is not unique.";
            this.recoverySuggestion = "Ignore this data packet.  Contact developer if this " +
                    "repeats.";
        }
    }

    /**
     * Activity date wasn't unique.
     */
    public static class ActivityDateNotUnique extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public ActivityDateNotUnique(Throwable throwable) {
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Activity date is not unique.";
            this.recoverySuggestion = "Ignore this data packet.  Contact developer if this " +
                    "repeats.";
        }
    }

    /**
     * Activity date went back in time.
     */
    public static class ActivityDateWentBackInTime extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public ActivityDateWentBackInTime(Throwable throwable) {
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Activity date went back in time.";
            this.recoverySuggestion = "Contact developer.";
        }
    }

    /**
     * Activity date is invalid.
     */
    public static class ActivityDateInvalid extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public ActivityDateInvalid(Throwable throwable) {
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Actvity date is invalid.";
            this.recoverySuggestion = "Contact developer.";
        }
    }

    /**
     * A Moving Activity date wasn't unique.
     */
    public static class MovingActivityDateNotUnique extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public MovingActivityDateNotUnique(Throwable throwable) {
            // Moving-activity dates have only a uniqueness check here.
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "A MovingActivityDate is not unique.";
            this.recoverySuggestion = "Ignore this data packet.  Contact developer if this " +
                    "repeats.";
        }
    }

    /**
     * Accelerometer date wasn't unique.
     */
    public static class AccelerometerDateNotUnique extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public AccelerometerDateNotUnique(Throwable throwable) {
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Accelerometer date is not unique.";
            this.recoverySuggestion = "Ignore this data packet.  Contact developer if this " +
                    "repeats.";
        }
    }

    /**
     * Accelerometer date went back in time.
     */
    public static class AccelerometerDateWentBackInTime extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public AccelerometerDateWentBackInTime(Throwable throwable) {
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Accelerometer date went back in time.";
            this.recoverySuggestion = "Contact developer.";
        }
    }

    /**
     * Accelerometer date is invalid.
     */
    public static class AccelerometerDateInvalid extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public AccelerometerDateInvalid(Throwable throwable) {
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Accelerometer date is invalid.";
            this.recoverySuggestion = "Contact developer.";
        }
    }

    /**
     * The alarm limit formatted buffer is invalid size.
     */
    public static class AlarmLimitsBufferSizeInvalid extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public AlarmLimitsBufferSizeInvalid(Throwable throwable) {
            // This is raised when an alarm-limits payload does not have the expected byte length.
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Hardware alarm limits data buffer size is invalid.";
            this.recoverySuggestion = "Contact developer.";
        }
    }

    /**
     * Environmental date wasn't unique.
     */
    public static class EnvironmentalDateNotUnique extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public EnvironmentalDateNotUnique(Throwable throwable) {
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Environmental date is not unique.";
            this.recoverySuggestion = "Ignore this data packet.  Contact developer if this " +
                    "repeats.";
        }
    }

    /**
     * Environmental date went back in time.
     */
    public static class EnvironmentalDateWentBackInTime extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public EnvironmentalDateWentBackInTime(Throwable throwable) {
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Environmental date went back in time.";
            this.recoverySuggestion = "Contact developer.";
        }
    }

    /**
     * Environmental date is invalid.
     */
    public static class EnvironmentalDateInvalid extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public EnvironmentalDateInvalid(Throwable throwable) {
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Environmental date is invalid.";
            this.recoverySuggestion = "Contact developer.";
        }
    }

    /**
     * Environmental temperature is out of range.
     */
    public static class EnvironmentalTemperatureOutOfRange extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public EnvironmentalTemperatureOutOfRange(Throwable throwable) {
            // The temperature and humidity types reject values outside their valid range. The
            // bounds are not in this file.
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Temperature data is out of range.";
            this.recoverySuggestion = "Contact developer.";
        }
    }


    /**
     * Environmental humidity is out of range.
     */
    public static class EnvironmentalHumidityOutOfRange extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public EnvironmentalHumidityOutOfRange(Throwable throwable) {
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Humidity data is out of range.";
            this.recoverySuggestion = "Contact developer.";
        }
    }

    /**
     * The environmental formatted buffer is invalid size.
     */
    public static class EnvironmentalBufferSizeInvalid extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public EnvironmentalBufferSizeInvalid(Throwable throwable) {
            // This is the environmental counterpart of AlarmLimitsBufferSizeInvalid and is raised
            // on a payload of the wrong length.
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Environmental data buffer size is invalid.";
            this.recoverySuggestion = "Contact developer.";
        }
    }

    /**
     * Unknown device BLE data error.
     */
    public static class Unknown extends DeviceBLEDataException {

        /**
         * @param throwable is the cause of the exception
         */
        public Unknown(Throwable throwable) {
            // The wrapped cause is the only detail this type gives.
            super(throwable);
            this.description = "Unknown device BLE data error.";
            this.message = "Unknown failure reason.";
            this.recoverySuggestion = "Check underlying error key.";
        }
    }
}
