package ralrovo;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

/**
 * The entry class into the RalroVo SDK.  All devices, user and container information is accessed
 * through the SystemManager.<br /><br />
 *
 * SystemManager has a singleton thread-safe pattern and therefore must be accessed with the shared() method.
 * <br /><br />
 *
 * Information is provided for the SystemManager through the {@link Config} class.
 *
 */
public final class SystemManager implements Serializable {

    /**
     * Singleton for the SDK, created lazily by the holder class.
     */
    private static final long serialVersionUID = 1;

    private Config config = null;
    private Boolean ready = false;
    private Cloud cloud = null;
    private BLEManager BLEManager = null;
    private DeviceManager deviceManager = null;
    private ContainerManager containerManager = null;
    private BLEQueue BLEQueue = null;
    private static String otauDeepLink;

    /**
     * Class constructor
     */
    private SystemManager() {
    }

    /**
     * Returns the version number of the RalroVo SDK
     *
     * @return Version number
     */
    public static String getVersion() {
        return "0.4.12";
    }

    private static class SystemManagerHolder {
        public static final SystemManager INSTANCE = new SystemManager();
    }

    private static class SystemManagerTracker {
        public static Boolean started = false;
    }

    /**
     * This method is used to access the SystemManager class.  SystemManager has a singleton thread-safe pattern and therefore
     * must be accessed with the shared() method.
     *
     * @return The current SystemManager object, or null if the SDK has not been started.
     */
    public static SystemManager shared() {
        // Returns null until startWithConfig has succeeded, so callers must check before use.
        if (SystemManagerTracker.started) {
            return SystemManagerHolder.INSTANCE;
        }
        return null;
    }

    public static void setOTAUDeepLink(String deepLinkBarcode) {
        otauDeepLink = deepLinkBarcode;
    }

    public static String getOTAUDeepLink() {
        return otauDeepLink;
    }

    /**
     * Starts the RalroVo SDK.
     *
     * @param start Takes the configuration class to start the RalroVo SDK.  See {@link Config}.
     */
    public static void startWithConfig(Config start) {
        Log.BSLog("Started");

        Config newConfig = null;

        // Only the first successful start does anything; later calls only log.
        if (!SystemManagerTracker.started) {

            if (start == null) {
                Log.BSLog("Config object missing. Terminating early.");
                return;
            }

            // Always true for a non-null Config, so this check never ends the start.
            if (!(start instanceof Config)) {
                Log.BSLog("Config cannot be inherited. Terminating early.");
                return;
            }

            if (start.getContext() == null) {
                Log.BSLog("Missing context.  Terminating early.");
                return;
            }

            if (start.getAccountTag() == null) {
                Log.BSLog("Missing account tag.  Terminating early.");
                return;
            }

            // A copy of the caller's config is stored, not the config itself.
            newConfig = new Config(start);

            // The class has been instantiated
            SystemManagerTracker.started = true;

            SystemManager singleton = SystemManagerHolder.INSTANCE;

            singleton.config = newConfig;

            singleton.cloud = new Cloud();
            singleton.deviceManager = new DeviceManager();
            singleton.containerManager = new ContainerManager();

            // Saved devices and containers are only loaded when a user exists, and OTAU deep link
            // recovery only runs after that.
            if (singleton.getCloud().getUser() != null) {
                singleton.deviceManager.loadDevices();

                singleton.containerManager.loadContainers();

                if (SystemManager.getOTAUDeepLink() != null) {
                    singleton.containerManager.handleOTAUDeepLinkRecovery(SystemManager.getOTAUDeepLink());
                }
            }

            // Without BLE support the queue and manager stay null, and getRealtimeMode then
            // returns null.
            if (singleton.config.getBLESupported() == true) {
                singleton.BLEQueue = new BLEQueue();
                singleton.BLEManager = new BLEManager();
            }

            singleton.ready = true;

            if (singleton.getCloud().getUser() != null) {
                // Clearing the timestamp makes the next sync check the server for updates.
                singleton.getCloud().getUser().setLastCheckForUpdatesTimestamp(null);        // Force an update check

                // The refresh rate is set before start so the first reschedule uses it.
                singleton.getCloud().getSyncManager().setCloudRefreshRate(start.getCloudRefreshRate());
                singleton.getCloud().getSyncManager().start();

                if (singleton.config.getBLESupported() == true) {
                    singleton.getBLEManager().startAggressiveScanning();
                    singleton.getBLEManager().startKeepAlive();
                }
            }

        }
    }

    static File applicationHiddenDocumentsDirectory() {
        // Only works after start; before that shared() is null and this throws.
        return SystemManager.shared().getConfig().getContext().getDir("ralrovo", Context.MODE_PRIVATE);
    }

    /**
     * Returns the configuration class supplied when starting the RalroVo SDK.
     *
     * @return  Configuration class.  See {@link Config}.
     */
    public  Config getConfig() {
        return config;
    }

    /**
     * Returns whether the RalroVo SDK has been initialized and started and is ready for use.
     *
     * @return  Ready state.
     */
    public Boolean isReady() {
        return ready;
    }

    /**
     * Accessor method to retrieve the cloud object of the SystemManager.  The cloud object
     * provides functionality for accessing or interfacing to the RalroVo Cloud.  This includes
     * functionality for retrieving information for the user and interfacing with containers (see {@link Container}).
     * <br /><br />
     * The cloud object is documented under {@link Cloud}.
     *
     * @return Cloud object
     */
    public Cloud getCloud() {
        return cloud;
    }

    /**
     * Retrieves the BLEManager object.  This is exposed for internal use by the SDK to
     * interface to the BLE hardware.
     *
     * @return  BLEManager object
     */
    BLEManager getBLEManager() {
        return BLEManager;
    }

    /**
     * Accessor method to retrieve the realtime mode object of the SystemManager.  While started, the realtime mode
     * object periodically puts the active connected device into realtime mode.  Start realtime mode while a live
     * stream of data is needed and stop it once it is no longer needed.
     *
     * The realtime mode class is documented under {@link RealtimeMode}.
     *
     * @return RealtimeMode object, or null if BLE is not supported
     */
    public RealtimeMode getRealtimeMode() {
        return getBLEManager() != null ? getBLEManager().getRealtimeMode() : null;
    }

    /**
     * Allows access to the DeviceManager object.  DeviceManager provides client interface to
     * control which devices are available as well as issue device commands.
     *
     * @return  DeviceManager object
     */
    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    /**
     * Allows access to the ContainerManager object.  ContainerManager allows client interface to
     * issue container commands.
     *
     * @return  ContainerManager object
     */
    public ContainerManager getContainerManager() {
        return containerManager;
    }

    /**
     * Returns the BLEQueue object.  This is exposed for internal use by the SDK to interface to the
     * BLE hardware in a sequential fashion.
     *
     * @return  BLEQueue object
     */
    BLEQueue getBLEQueue() {
        return BLEQueue;
    }

    /**
     * Used during unmarshalling process.  Client applications will not need to call this method.
     *
     * @return A {@link ralrovo.SystemManager} singleton object.
     */
    protected Object readResolve() {
        // Deserializing returns the running singleton, or null if the SDK is not started.
        return SystemManager.shared();
    }

}
