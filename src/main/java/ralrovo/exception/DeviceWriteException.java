package ralrovo.exception;

/**
 * Contains all {@link DeviceWriteException}s and their subclasses.
 */
public class DeviceWriteException extends RalrovoException {
    /**
     * Subclasses fill description, message and recoverySuggestion after this call; a bare instance
     * leaves those fields as RalrovoException sets them.
     */
    public DeviceWriteException(Throwable cause) {
        super(cause);
    }

    /**
     * Failure reason for a {@link DeviceWriteException} when data is out of range.
     */
    public static class DataOutOfRange extends DeviceWriteException {

        public DataOutOfRange(Throwable cause) {
            super(cause);
            // All write failures share this description, so callers tell the reason apart by the
            // subclass or by message.
            this.description = "Device write was unsuccessful.";
            this.message = "Data is out of range.";
            this.recoverySuggestion = "Write data within a valid range.";
        }
    }

    /**
     * Failure reason for a {@link DeviceWriteException} when the device version is unsupported.
     */
    public static class VersionUnsupported extends DeviceWriteException {

        public VersionUnsupported(Throwable cause) {
            super(cause);
            this.description = "Device write was unsuccessful.";
            // Raised when the device's version is known but cannot take this kind of write;
            // VersionUnknown covers the case where the revision has not been read yet.
            this.message = "Device version is unsupported for this type of write.";
            this.recoverySuggestion = "Write to different device.";
        }
    }

    /**
     * Failure reason for a {@link DeviceWriteException} when the software revision is unknown.
     */
    public static class VersionUnknown extends DeviceWriteException {

        public VersionUnknown(Throwable cause) {
            super(cause);
            this.description = "Device write was unsuccessful.";
            this.message = "Software revision is unknown.";
            // Waiting is suggested because the software revision may become known later, after
            // which the write can be retried.
            this.recoverySuggestion = "Write to different device or wait.";
        }
    }

    /**
     * Failure reason for a {@link DeviceWriteException} when the BLE characteristic
     * is not yet discovered.
     */
    public static class CharacteristicUndiscovered extends DeviceWriteException {

        public CharacteristicUndiscovered(Throwable cause) {
            super(cause);
            this.description = "Device write was unsuccessful.";
            // Only the discovery state is at fault here, so the same write may succeed after
            // discovery completes.
            this.message = "BLE characteristic isn't yet discovered.";
            this.recoverySuggestion = "Try again later.";
        }
    }

    /**
     * Failure reason for a {@link DeviceWriteException} when the device is not connected.
     */
    public static class NotConnected extends DeviceWriteException {

        public NotConnected(Throwable cause) {
            super(cause);
            this.description = "Device write was unsuccessful.";
            this.message = "Device is not connected.";
            this.recoverySuggestion = "Try again when connected to device.";
        }
    }

    /**
     * Failure reason for a {@link DeviceWriteException} when the device is a software device.
     */
    public static class SoftwareNotSupported extends DeviceWriteException {

        public SoftwareNotSupported(Throwable cause) {
            super(cause);
            this.description = "Device write was unsuccessful.";
            // Software devices have no hardware to write to, so this write is refused whatever the
            // data.
            this.message = "Device is software device.";
            this.recoverySuggestion = "Write to hardware devices only.";
        }
    }

    /**
     * Failure reason for a {@link DeviceWriteException} when the device cannot blink.
     */
    public static class BlinkNotSupported extends DeviceWriteException {

        public BlinkNotSupported(Throwable cause) {
            super(cause);
            this.description = "Device write was unsuccessful.";
            this.message = "Device cannot blink.";
            this.recoverySuggestion = "Write to different device.";
        }
    }

    /**
     * Failure reason for a {@link DeviceWriteException} when the device has no AIO capabilities.
     */
    public static class AIONotSupported extends DeviceWriteException {

        public AIONotSupported(Throwable cause) {
            super(cause);
            this.description = "Device write was unsuccessful.";
            this.message = "Device does not have AIO capabilities.";
            this.recoverySuggestion = "Write to different device.";
        }
    }

    /**
     * Failure reason for a {@link DeviceWriteException} when an AIO value is invalid.
     */
    public static class AIOValueInvalid extends DeviceWriteException {

        public AIOValueInvalid(Throwable cause) {
            super(cause);
            this.description = "Device write was unsuccessful.";
            this.message = "AIO value invalid.";
            // The accepted range is stated in millivolts, from 0 to 1350 inclusive; a value such
            // as 1400 falls outside it.
            this.recoverySuggestion = "Write AIO values in range [0, 1350] mV";
        }
    }

    /**
     * Failure reason for a {@link DeviceWriteException} when the AIO array length is invalid.
     */
    public static class AIOLengthInvalid extends DeviceWriteException {

        public AIOLengthInvalid(Throwable cause) {
            super(cause);
            this.description = "Device write was unsuccessful.";
            this.message = "AIO array length invalid.";
            // AIO values are written as one group of three, so an array of any other length is
            // rejected.
            this.recoverySuggestion = "Write 3 simultaneous AIO values to device.";
        }
    }


    /**
     * Failure reason for a {@link DeviceWriteException} when the device has no PIO capabilities.
     */
    public static class PIONotSupported extends DeviceWriteException {

        public PIONotSupported(Throwable cause) {
            super(cause);
            this.description = "Device write was unsuccessful.";
            this.message = "Device does not have PIO capabilities.";
            this.recoverySuggestion = "Write to different device.";
        }
    }

    /**
     * Default Failure Type for a device write.
     */
    public static class Unknown extends DeviceWriteException {

        public Unknown(Throwable cause) {
            super(cause);
            // Fallback when no specific reason applies; the real cause is only available through
            // the wrapped Throwable.
            this.description = "Unknown device write Exception.";
            this.message = "Unknown failure reason.";
            this.recoverySuggestion = "Check underlying Exception key.";
        }
    }
}
