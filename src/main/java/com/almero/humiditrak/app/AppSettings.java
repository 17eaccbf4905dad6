package com.almero.humiditrak.app;

import ralrovo.Config;

public class AppSettings extends AppConfig {
    /**
     * Mutable statics: values set at runtime are lost when the process dies unless persisted
     * elsewhere.
     */
    public static boolean analyticsEnabled = true;

    public static boolean mockMode = false;

    /**
     * What server this app will run on
     */
    public static Config.Server server = Config.Server.SERVER_PRODUCTION;

    public static String apiHost;

    /**
     * The identifier of the container being viewed or edited.
     */
    public static String currentContainerId;

    /**
     * If true, temperatures will be displayed in Celsius
     */

    public static boolean useCelsius = true;

    /**
     * Set while an existing container is reconnected to its sensor, instead of a new one paired.
     */
    public static boolean reconnectMode = false;

    /**
     * To display alerts or not
     */
    public static boolean alertsEnabled = false;
}
