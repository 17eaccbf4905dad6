package ralrovo.exception;

/**
 * Device is not ready for upgrade.
 */
public class DeviceNotReadyForUpgradeException extends Exception {

    /**
     * A fixed serial version keeps serialized instances compatible as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    public DeviceNotReadyForUpgradeException() {
        // Unlike RalrovoException types, this one carries a plain detail message and no
        // description or suggestion. Without an argument, the message is the class name.
        super("DeviceNotReadyForUpgradeException");
    }

    /**
     * The given text becomes getMessage. A null value is allowed and gives a null message.
     */
    public DeviceNotReadyForUpgradeException(String errorData) {
        super(errorData);
    }
}
