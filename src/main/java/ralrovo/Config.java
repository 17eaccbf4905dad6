package ralrovo;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * This class is used to control SDK behaviours.
 */
@SuppressWarnings("unused")
public final class Config {

    /**
     * The choice of backend environment.
     */
    public enum Server {
        SERVER_DEVELOPMENT,
        SERVER_PRODUCTION,
        SERVER_STAGING
    }

    private Context context = null;

    private String clientID = null;
    private String clientSecret = null;

    private boolean realtimeMode = false;
    private Server server;
    private String accountTag;
    private Device.DeviceType[] supportedDeviceTypes;
    private boolean bleSupported;
    private int cloudRefreshRate = 5;
    /**
     * Over-the-air update is off by default.
     */
    private  boolean enableOverTheAirUpdate = false;
    private String notificationsAppName = "com.ralrovo.app-android-prod";


    /**
     * Construct a  {@code Config} object.
     */
    public Config() {
        this.context = null;

        this.clientID = null;
        this.clientSecret = null;

        this.realtimeMode = false;

        this.cloudRefreshRate = 5;

        this.enableOverTheAirUpdate = false;

        this.notificationsAppName = "com.ralrovo.app-android-prod";

        this.bleSupported = true;
    }

    /**
     * The Android {@link Context}.
     */
    @SuppressWarnings("WeakerAccess")
    public Context getContext() {
        return context;
    }

    /**
     * The Android {@link Context}.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * @see Config#clientID
     */
    String getClientID() {
        return clientID;
    }

    /**
     * @see Config#clientSecret
     */
    String getClientSecret() {
        return clientSecret;
    }

    /**
     * Use this to enable realtime data from the cloud.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean getRealtimeMode() {
        return realtimeMode;
    }

    /**
     * Use this to enable realtime data from the cloud.
     */
    public void setRealtimeMode(boolean realtimeMode) {
        this.realtimeMode = realtimeMode;
    }

    /**
     * @see Server
     */
    public Server getServer() {
        return server;
    }

    /**
     * @see Server
     */
    public void setServer(Server server) {
        this.server = server;
    }

    /**
     * The tag for this account on the servers. Used for segregating a group of devices and users to a single account.
     */
    public String getAccountTag() {
        return accountTag;
    }

    /**
     * The tag for this account on the servers. Used for segregating a group of devices and users to a single account.
     */
    public void setAccountTag(String accountTag) {
        this.accountTag = accountTag;
    }

    /**
     * A list of the supported peripherals used by in the application.
     */
    public Device.DeviceType[] getSupportedDeviceTypes() {
        return supportedDeviceTypes;
    }

    /**
     * A list of the supported peripherals used by in the application.
     */
    public void setSupportedDeviceTypes(Device.DeviceType[] supportedDeviceTypes) {
        this.supportedDeviceTypes = supportedDeviceTypes;
    }

    /**
     * Whether BLE is supported by the system.
     */
    public boolean getBLESupported() {
        return bleSupported;
    }

    /**
     * Whether BLE is supported by the system.
     */
    @SuppressWarnings("WeakerAccess")
    public void setBLESupported(boolean supported) {
        this.bleSupported = supported;
    }

    /**
     * How often the cloud should be synced with.
     */
    public int getCloudRefreshRate() {
        return cloudRefreshRate;
    }

    /**
     * How often the cloud should be synced with.
     */
    @SuppressWarnings("WeakerAccess")
    public void setCloudRefreshRate(int cloudRefreshRate) {
        this.cloudRefreshRate = cloudRefreshRate;
    }

    public boolean isEnableOverTheAirUpdate() {
        return enableOverTheAirUpdate;
    }

    public void setEnableOverTheAirUpdate(boolean enableOverTheAirUpdate) {
        this.enableOverTheAirUpdate = enableOverTheAirUpdate;
    }

    public String getNotificationsAppName() {
        return notificationsAppName;
    }

    public void setNotificationsAppName(String notificationsAppName) {
        this.notificationsAppName = notificationsAppName;
    }

    /**
     * Copy used inside the SDK. clientID and clientSecret stay null whatever the source holds.
     */
    Config(Config config) {

        this.context = null;
        this.clientID = null;
        this.clientSecret = null;
        this.realtimeMode = false;
        this.cloudRefreshRate = 5;
        this.enableOverTheAirUpdate = false;
        this.notificationsAppName = "com.ralrovo.app-android-prod";
        this.bleSupported = true;

        this.context = config.getContext();
        this.realtimeMode = config.getRealtimeMode();
        this.server = config.getServer();
        this.accountTag = config.getAccountTag();
        this.supportedDeviceTypes = config.getSupportedDeviceTypes();
        // BLE support comes from the live Bluetooth adapter state and ignores the source's
        // setting. A device with no adapter, or with the adapter off, gives false.
        this.bleSupported = BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
        this.cloudRefreshRate = config.getCloudRefreshRate();
        this.enableOverTheAirUpdate = config.enableOverTheAirUpdate;
        this.notificationsAppName = config.notificationsAppName;
    }
}
