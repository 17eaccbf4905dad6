/*
 * Intent action strings for local broadcasts about devices, containers, users, the hub and
 * software updates. Receivers subscribe by IntentFilter on these values, so each value must stay
 * distinct and must match whatever the sender uses.
 */
package ralrovo;

public final class BroadcastActions {

    public static final String DEVICE_CONNECTED_ACTION = "com.ralrovo.device.connected";

    /**
     * BLEQueue listens for this action and reads the disconnected device's serial number from the
     * com.ralrovo.device extra to fail that device's queued commands.
     */
    public static final String DEVICE_DISCONNECTED_ACTION = "com.ralrovo.device.disconnected";

    public static final String DEVICE_CONNECT_FAILED_ACTION = "com.ralrovo.device.connectfail";

    public static final String DEVICE_ADVERTISED = "com.ralrovo.device.advertising";

    public static final String DEVICE_RSSI_UPDATED_ACTION = "com.ralrovo.device.rssiupdated";

    public static final String CONTAINER_CHARACTERISTIC_READ_ACTION = "com.ralrovo.container.characteristicread";

    public static final String CONTAINER_CHARACTERISTIC_READ_FAILED_ACTION = "com.ralrovo.container.characteristicreadfail";

    /**
     * Receivers match on the string value, which ends in edited, not on the constant's name.
     */
    public static final String CONTAINER_SYNCED_ACTION = "com.ralrovo.container.edited";

    public static final String CONTAINER_IMAGE_SYNCED_ACTION = "com.ralrovo.container.imageedited";

    public static final String CONTAINER_IMPACT_DETECTED = "com.ralrovo.container.impact.detected";

    public static final String CONTAINER_ACTIVITY_DETECTED = "com.ralrovo.container.activity.detected";

    public static final String CONTAINER_ENV_DATA_DETECTED = "com.ralrovo.container.envdata.detected";

    public static final String CONTAINER_ERROR_CODE_DETECTED = "com.ralrovo.container.errorcode.detected";

    public static final String DEVICE_OTAU_BOOT_MODE_DETECTED = "com.ralrovo.device.otau.boot.mode.detected";

    public static final String DEVICE_OTAU_APP_MODE_DETECTED = "com.ralrovo.device.otau.app.mode.detected";

    public static final String USER_SYNCED_ACTION = "com.ralrovo.user.synced";

    public static final String USER_LOGGED_OUT_ACTION = "com.ralrovo.user.loggedout";

    public static final String HUB_NOTIFICATION_DETECTED = "com.ralrovo.hub.notification.detected";
    public static final String DEVICE_SOFTWARE_UPDATE_DETECTED = "com.ralrovo.device.software.update.detected";
    public static final String USER_IMAGE_SYNCED_ACTION = "com.ralrovo.user.imagesynced";
    public static final String CONTAINER_CLOUD_IMPACT_DETECTED = "com.ralrovo.container.cloud.impact.detected";
    public static final String CONTAINER_CLOUD_MOVING_DETECTED = "com.ralrovo.container.cloud.moving.detected";

}
