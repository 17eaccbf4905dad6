package ralrovo.exception;

/**
 * Used when the device is experiencing connection issues, and the BLE Queue fails.
 */
public class BLEQueueException extends RalrovoException {

    /**
     * @param throwable is the exception/error cause.
     */
    public BLEQueueException(Throwable throwable) {
        // The base constructor leaves every text field null, so callers should throw TimedOut or
        // Disconnected rather than this type when the text will be shown.
        super(throwable);
    }

    /**
     * The command timed out.
     */
    public static class TimedOut extends BLEQueueException {

        /**
         * @param error is the exception/error cause.
         */
        public TimedOut(Throwable error) {
            // TimedOut and Disconnected share one description, so only the type and message tell
            // them apart.
            super(error);
            this.description = "BLE queued command failed.";
            this.message = "Queued command timed out.";
            this.recoverySuggestion = "Device connection.";
        }
    }

    /**
     * The device is disconnected.
     */
    public static class Disconnected extends BLEQueueException {

        /**
         * @param error is the exception/error cause.
         */
        public Disconnected(Throwable error) {
            super(error);
            this.description = "BLE queued command failed.";
            this.message = "Device disconnected.";
            this.recoverySuggestion = "Reconnect device.";
        }
    }
}
