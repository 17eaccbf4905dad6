package ralrovo.exception;

/**
 * Used when cloud communication fails, or no cloud information
 */
public class CloudException extends RalrovoException {

    /**
     * @param throwable is the cause of the exception
     */
    public CloudException(Throwable throwable) {
        // Instances of this type itself carry null text. The nested subclasses fill in all three
        // fields.
        super(throwable);
    }

    /**
     * The image URL is missing.
     */
    public static class ImageURLMissing extends CloudException {

        /**
         * @param throwable is the cause of the exception
         */
        public ImageURLMissing(Throwable throwable) {
            super(throwable);
            this.description = "Server communication Exception.";
            this.message = "Image URL is missing.";
            this.recoverySuggestion = "Try setting user/container image first.";
        }
    }

    /**
     * The container(s) wasn't found.
     */
    public static class ContainerNotFound extends CloudException {

        /**
         * @param throwable is the cause of the exception
         */
        public ContainerNotFound(Throwable throwable) {
            super(throwable);
            this.description = "Server communication Exception.";
            this.message = "Container(s) not found.";
            this.recoverySuggestion = "Try adding a container first.";
        }
    }

    /**
     * The device wasn't found.
     */
    public static class DeviceNotFound extends CloudException {

        /**
         * @param throwable is the cause of the exception
         */
        public DeviceNotFound(Throwable throwable) {
            super(throwable);
            this.description = "Server communication Exception.";
            this.message = "Device not found.";
            this.recoverySuggestion = "Try linking device first.";
        }
    }

    /**
     * The credentials were wrong.
     */
    public static class InvalidCredentials extends CloudException {

        /**
         * @param throwable is the cause of the exception
         */
        public InvalidCredentials(Throwable throwable) {
            // The message says the user is logged out rather than naming wrong credentials, and
            // the suggestion is to log in again.
            super(throwable);
            this.description = "Server communication Exception.";
            this.message = "User is logged out.";
            this.recoverySuggestion = "Try logging in again.";
        }
    }

    /**
     * The server failed.
     */
    public static class ServerException extends CloudException {

        /**
         * @param throwable is the cause of the exception
         */
        public ServerException(Throwable throwable) {
            super(throwable);
            this.description = "Server communication Exception.";
            this.message = "Device DTO serial number did not match path.";
            this.recoverySuggestion = "Contact developer.  Internal Exception.";
        }
    }

    /**
     * Account already exists with that email.
     */
    public static class AccountAlreadyExists extends CloudException {

        /**
         * @param throwable is the cause of the exception
         */
        public AccountAlreadyExists(Throwable throwable) {
            // Unlike its sibling types, this one uses the account-creation description. That lets
            // it read like the AccountCreationException family even though it extends
            // CloudException.
            super(throwable);
            this.description = "Account creation was unsuccessful.";
            // The message contains a line break, so the view that displays it must allow more than
            // one line.
            this.message = "Account already exists.\nPlease go back and log in.";
            this.recoverySuggestion = "Use a different email address.";
        }
    }

    /**
     * Unknown cloud error.
     */
    public static class Unknown extends CloudException {

        /**
         * @param throwable is the cause of the exception
         */
        public Unknown(Throwable throwable) {
            // The suggestion points the reader to the wrapped cause, which is the only detail this
            // type carries.
            super(throwable);
            this.description = "Unknown cloud Exception.";
            this.message = "Unknown failure reason.";
            this.recoverySuggestion = "Check underlying Exception key.";
        }
    }
}
