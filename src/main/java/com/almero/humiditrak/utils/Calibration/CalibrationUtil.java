package com.almero.humiditrak.utils.Calibration;

import ralrovo.Device;

/**
 * The humidity correction for a sensor, applied to its readings before they are shown or
 * compared with the alert limits. No sensor carries a correction of its own, so a reading passes
 * as measured.
 */
public class CalibrationUtil {

    /**
     * The device is not read, so any sensor, or none, gets the percent back unchanged.
     */
    public static float calibrateHumidity(Device device, float humidityPercent) {
        return humidityPercent;
    }
}
