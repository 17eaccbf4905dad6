/*
 * Holds one advertised device, its RSSI samples and their average, set by buildResult.
 */
package com.almero.humiditrak.ui.autoselect;

import ralrovo.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceCandidate
{
    public Device device = null;
    public List<Integer> rssiSamples = new ArrayList<>();
    public Float averageRssi = null;
}
