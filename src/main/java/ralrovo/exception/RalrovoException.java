package ralrovo.exception;

/**
 * Base class for exceptions and errors.  It provides helper methods for returning the
 * description, message, and recovery suggestion.
 */
public class RalrovoException extends Exception {

    /**
     * Human-readable datatype description.
     */
    protected String description;

    /**
     * Human-readable exception description.
     */
    protected String message;

    /**
     * Human-readable recovery suggestion.
     */
    protected String recoverySuggestion;

    /**
     * @param throwable is the cause of the exception
     */
    public RalrovoException(Throwable throwable) {
        // The detail message is passed as null because getMessage is overridden below to return
        // the message field, which subclasses set after this constructor returns. The cause may be
        // null, which Throwable accepts.
        super((String)null, throwable);
    }

    /**
     * Returns null unless a subclass constructor has set the description.
     */
    public String getDescription() {
        return this.description;
    }

    public String getRecoverySuggestion() {
        return this.recoverySuggestion;
    }

    /**
     * Throwable.toString and getLocalizedMessage go through this method, so an instance of a base
     * class whose fields were never set prints only its class name.
     */
    @Override
    public String getMessage() {
        return this.message;
    }
}
