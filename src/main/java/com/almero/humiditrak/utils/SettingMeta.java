/*
 * Holds one shared constant that sets the device accelerometer mode to off.
 */
package com.almero.humiditrak.utils;

import ralrovo.Device;

public class SettingMeta {

    public static final Device.AccelerometerMode accelerometerMode = Device.AccelerometerMode.ACCELEROMETER_MODE_OFF;

}
