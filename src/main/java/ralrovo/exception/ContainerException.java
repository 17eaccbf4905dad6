package ralrovo.exception;

/**
 * Used when a container or device encounters an issue, such as lost BLE connection, various
 * registration errors, username missing, network connection failure, etc.
 */
public class ContainerException extends RalrovoException{

    /**
     * @param throwable is the cause of the exception
     */
    public ContainerException(Throwable throwable) {
        // The text fields stay null here. Each nested subclass sets them after this call.
        super(throwable);
    }

    /**
     * The username is missing, so container creation is impossible.
     */
    public static class UserLoggedOut extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public UserLoggedOut(Throwable throwable) {
            // This is the only subclass here with the "Cannot create container." description. All
            // the others use the linking description.
            super(throwable);
            this.description = "Cannot create container.";
            this.message = "Username is missing.";
            this.recoverySuggestion = "Log in first.";
        }
    }

    /**
     * There was a network connection issue during the request.
     */
    public static class NetworkFailed extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public NetworkFailed(Throwable throwable) {
            // Every linking failure below shares one description. Only the type and the message
            // name the step that failed.
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Network failure.";
            this.recoverySuggestion = "Try again later.";
        }
    }

    /**
     * There was an error writing to the device.
     */
    public static class DeviceWriteError extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public DeviceWriteError(Throwable throwable) {
            // The message and suggestion tie a failed write to the battery not being reset, so the
            // user is told to reset it before retrying.
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Write command failed - battery may not be reset.";
            this.recoverySuggestion = "Ensure battery is reset and try again.";
        }
    }

    /**
     * There was an error enabling notifications for the device.
     */
    public static class DeviceNotifyError extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public DeviceNotifyError(Throwable throwable) {
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Setting notification state failed.";
            this.recoverySuggestion = "Try again later.";
        }
    }

    /**
     * The device sent invalid data.
     */
    public static class DeviceInvalidBLEData extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public DeviceInvalidBLEData(Throwable throwable) {
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Device sent invalid data.";
            this.recoverySuggestion = "Try again.";
        }
    }

    /**
     * The device failed to connect while linking.
     */
    public static class DeviceConnectionFailed extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public DeviceConnectionFailed(Throwable throwable) {
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Device connection failed while linking.";
            this.recoverySuggestion = "Try again.";
        }
    }

    /**
     * The registration data was not received.
     */
    public static class RegistrationDataUnavailable extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public RegistrationDataUnavailable(Throwable throwable) {
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Registration data is unavailable from server.";
            this.recoverySuggestion = "Try again.";
        }
    }

    /**
     * The device characteristics could not be discovered.
     */
    public static class DeviceCharacteristicError extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public DeviceCharacteristicError(Throwable throwable) {
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Could not discover characteristics.";
            this.recoverySuggestion = "Try again.";
        }
    }

    /**
     * The device characteristic is missing.
     */
    public static class DeviceCharacteristicMissing extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public DeviceCharacteristicMissing(Throwable throwable) {
            // The services and characteristics types come in pairs: "Error" means discovery
            // failed, while "Missing" means discovery finished but the expected item was absent.
            // The Missing types tell the user to update the hardware; the Error types only suggest
            // a retry.
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Characteristic is missing.";
            this.recoverySuggestion = "Ensure hardware is up to date and try again.";
        }
    }

    /**
     * The device services could not be discovered.
     */
    public static class DeviceServiceError extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public DeviceServiceError(Throwable throwable) {
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Could not discover services.";
            this.recoverySuggestion = "Try again.";
        }
    }

    /**
     * The device services are missing.
     */
    public static class DeviceServicesMissing extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public DeviceServicesMissing(Throwable throwable) {
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Services are missing.";
            this.recoverySuggestion = "Ensure hardware is up to date and try again.";
        }
    }

    /**
     * The linking process timed out.
     */
    public static class LinkTimedOut extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public LinkTimedOut(Throwable throwable) {
            // The message says registration timed out, while the type name says link. Both refer
            // to the same linking step.
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Registration timed out.";
            this.recoverySuggestion = "Ensure device is nearby and on.";
        }
    }

    /**
     * The container is already in the process of linking or unlinking.
     */
    public static class IsLinking extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public IsLinking(Throwable throwable) {
            // This type covers linking and unlinking that are still in progress. The suggestion
            // asks the user to unlink first.
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Container is in the process of linking or unlinking.";
            this.recoverySuggestion = "Unlink container and device first.";
        }
    }

    /**
     * The container is not added to the container list.
     */
    public static class NotAdded extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public NotAdded(Throwable throwable) {
            // This is separate from ContainerManagerException.ContainerNotAdded. This type is
            // raised while linking, and that one while removing from the manager's list.
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Container is not added to container list.";
            this.recoverySuggestion = "Add container to container manager first.";
        }
    }

    /**
     * The device is already linked to a different container.
     */
    public static class DeviceAlreadyLinked extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public DeviceAlreadyLinked(Throwable throwable) {
            // DeviceAlreadyLinked means the device belongs to another container, while
            // AlreadyLinked means this container already has a device. The suggestions differ to
            // match.
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Device is linked to another container.";
            this.recoverySuggestion = "Unlink other container and device first.";
        }
    }

    /**
     * The container is already linked to a device.
     */
    public static class AlreadyLinked extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public AlreadyLinked(Throwable throwable) {
            super(throwable);
            this.description = "Cannot link device to container.";
            this.message = "Container is already linked.";
            this.recoverySuggestion = "Unlink container and device first.";
        }
    }

    /**
     * Unknown container error.
     */
    public static class Unknown extends ContainerException {

        /**
         * @param throwable is the cause of the exception
         */
        public Unknown(Throwable throwable) {
            // With an unknown reason, the wrapped cause is the only diagnostic, and the suggestion
            // says so.
            super(throwable);
            this.description = "Unknown container error.";
            this.message = "Unknown failure reason.";
            this.recoverySuggestion = "Check underlying throwable cause.";
        }
    }
}
