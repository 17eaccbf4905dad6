package ralrovo.exception;

/**
 * Used when reading from a device is unsuccessful.
 */
public class DeviceReadException extends RalrovoException {

    /**
     * @param throwable is the cause of the exception
     */
    public DeviceReadException(Throwable throwable) {
        // The text fields stay null here. The nested types set them.
        super(throwable);
    }

    /**
     * The device characteristic read failed.
     */
    public static class CharacteristicReadFail extends DeviceReadException {

        /**
         * @param throwable is the cause of the exception
         */
        public CharacteristicReadFail(Throwable throwable) {
            // This type's description is shared with the BLE data-processing errors rather than
            // with "Device read was unsuccessful.", which its siblings use.
            super(throwable);
            this.description = "Cannot process BLE data.";
            this.message = "Reading the characteristic failed.";
            this.recoverySuggestion = "Try again.";
        }
    }

    /**
     * The device characteristic had not yet been discovered.
     */
    public static class CharacteristicUndiscovered extends DeviceReadException {

        /**
         * @param throwable is the cause of the exception
         */
        public CharacteristicUndiscovered(Throwable throwable) {
            // This read variant mirrors DeviceNotifyException.CharacteristicUndiscovered. Callers
            // that catch the notify type will not catch this one.
            super(throwable);
            this.description = "Device read was unsuccessful.";
            this.message = "BLE characteristic isn't yet discovered.";
            this.recoverySuggestion = "Try again later.";
        }
    }

    /**
     * The device must be connected for read.
     */
    public static class NotConnected extends DeviceReadException {

        /**
         * @param throwable is the cause of the exception
         */
        public NotConnected(Throwable throwable) {
            // The device must be connected first. The suggestion is to retry once it is.
            super(throwable);
            this.description = "Device read was unsuccessful.";
            this.message = "Device is not connected.";
            this.recoverySuggestion = "Try again when connected to device.";
        }
    }

    /**
     * Unknown device read Exception.
     */
    public static class Unknown extends DeviceReadException {

        /**
         * @param throwable is the cause of the exception
         */
        public Unknown(Throwable throwable) {
            // The wrapped cause carries the only specific detail.
            super(throwable);
            this.description = "Unknown device read Exception.";
            this.message = "Unknown failure reason.";
            this.recoverySuggestion = "Check underlying Exception key.";
        }
    }
}
