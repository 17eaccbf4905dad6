package ralrovo.exception;

/**
 * Used when setting notify on a device is unsuccessful.
 */
public class DeviceNotifyException extends RalrovoException {

    /**
     * @param throwable is the cause of the exception
     */
    public DeviceNotifyException(Throwable throwable) {
        // Instances of this base type have null text fields. The nested types below each name one
        // reason notify was refused.
        super(throwable);
    }

    /**
     * The version is unsupported.
     */
    public static class VersionUnsupported extends DeviceNotifyException {

        /**
         * @param throwable is the cause of the exception
         */
        public VersionUnsupported(Throwable throwable) {
            // VersionUnsupported means the version is known but cannot use this notify.
            // VersionUnknown means the software revision has not been read yet, which is why its
            // suggestion includes waiting.
            super(throwable);
            this.description = "Setting notify was unsuccessful.";
            this.message = "Device version is unsupported for this type of notify.";
            this.recoverySuggestion = "Set notify for different device.";
        }
    }

    /**
     * The software revision is unknown.
     */
    public static class VersionUnknown extends DeviceNotifyException {

        /**
         * @param throwable is the cause of the exception
         */
        public VersionUnknown(Throwable throwable) {
            super(throwable);
            this.description = "Setting notify was unsuccessful.";
            this.message = "Software revision is unknown.";
            this.recoverySuggestion = "Set notify for different device or wait.";
        }
    }

    /**
     * The device characteristic had not yet been discovered.
     */
    public static class CharacteristicUndiscovered extends DeviceNotifyException {

        /**
         * @param throwable is the cause of the exception
         */
        public CharacteristicUndiscovered(Throwable throwable) {
            // The characteristic may be found later, so the suggestion is to retry rather than
            // change devices.
            super(throwable);
            this.description = "Setting notify was unsuccessful.";
            this.message = "BLE characteristic isn't yet discovered.";
            this.recoverySuggestion = "Try again later.";
        }
    }

    /**
     * The device must be connected for notify.
     */
    public static class NotConnected extends DeviceNotifyException {

        /**
         * @param throwable is the cause of the exception
         */
        public NotConnected(Throwable throwable) {
            super(throwable);
            this.description = "Setting notify was unsuccessful.";
            this.message = "Device is not connected.";
            this.recoverySuggestion = "Try again when connected to device.";
        }
    }

    /**
     * The device is software.
     */
    public static class SoftwareNotSupported extends DeviceNotifyException {

        /**
         * @param throwable is the cause of the exception
         */
        public SoftwareNotSupported(Throwable throwable) {
            // Notify applies only to hardware devices. This type is raised for software devices.
            super(throwable);
            this.description = "Setting notify was unsuccessful.";
            this.message = "Device is software device.";
            this.recoverySuggestion = "Set notify for hardware devices only.";
        }
    }

    /**
     * Setting notify on aio is impossible.
     */
    public static class AIONotSupported extends DeviceNotifyException {

        /**
         * @param throwable is the cause of the exception
         */
        public AIONotSupported(Throwable throwable) {
            // AIO is reached by read or write only, so notify is never possible for it.
            super(throwable);
            this.description = "Setting notify was unsuccessful.";
            this.message = "AIO notification is not possible.";
            this.recoverySuggestion = "Use AIO read or write instead.";
        }
    }

    /**
     * Setting notify on PIO is impossible.
     */
    public static class PIONotSupported extends DeviceNotifyException {

        /**
         * @param throwable is the cause of the exception
         */
        public PIONotSupported(Throwable throwable) {
            // Unlike AIO, PIO notify is refused only because this device lacks PIO support.
            // Another device may have it.
            super(throwable);
            this.description = "Setting notify was unsuccessful.";
            this.message = "Device does not have PIO capabilities.";
            this.recoverySuggestion = "Try a different device.";
        }
    }

    /**
     * Unknown device notify error.
     */
    public static class Unknown extends DeviceNotifyException {

        /**
         * @param throwable is the cause of the exception
         */
        public Unknown(Throwable throwable) {
            // The specific reason is not known. Look at the wrapped cause.
            super(throwable);
            this.description = "Unknown device notify Exception.";
            this.message = "Unknown failure reason.";
            this.recoverySuggestion = "Check underlying Exception key.";
        }
    }
}
