package ralrovo.exception;

/**
 * Contains all {@link PurchaseException}s and their subclasses.
 */
public class PurchaseException extends RalrovoException {
    /**
     * Base for purchasing failures; subclasses set the user-facing text fields.
     */
    public PurchaseException(Throwable cause) {
        super(cause);
    }

    /**
     * Exception for when vendor is not set.
     */
    public static class NullVendorException extends PurchaseException {

        public NullVendorException(Throwable cause) {
            // Raised by every vendor-based PurchasingManager call made while vendorId is still
            // null, before any request is sent.
            super(cause);
            this.description = "Null Vendor Exception.";
            this.message = "The Vendor must be set to builder!";
            this.recoverySuggestion = "Check underlying Exception key.";
        }
    }
}
