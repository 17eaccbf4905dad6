/*
 * Runs the session start for firmware 1.0.0 sensors. First come the base routine's Device
 * Information reads, then one read for each settings characteristic found in any GATT service.
 * After that, notifications go on for environment data, accelerometer data and activity, battery
 * and the error byte. Each request's callback only logs a failure, so one failed step does not
 * stop the requests after it.
 */
package ralrovo;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;

/**
 * Session start for firmware 1.0.0. These sensors keep no history: they push their readings, so
 * after reading the current settings the live notifications are switched on.
 */
public class AsConnectionRoutineV1 extends AsConnectionRoutine {

    /**
     * Measurement and alert intervals, alarm limits, accelerometer mode and threshold, the error
     * byte, and the battery level.
     */
    private static final List<String> SETTINGS = Arrays.asList(
            BLEDefinitions.ASEnvMeasIntervalCharactUUID,
            BLEDefinitions.ASEnvAlertIntervalCharactUUID,
            BLEDefinitions.ASEnvAlarmLimitsCharactUUID,
            BLEDefinitions.ASAccEnableCharactUUID,
            BLEDefinitions.ASAccThresholdCharactUUID,
            BLEDefinitions.ASErrorCharactUUID,
            BLEDefinitions.ASBatteryCharactUUID);

    @Override
    public void readServices(final Device device, final int status) {
        Log.BSLog("Reading V1 services for " + device.getSerialNumber());
        super.readServices(device, status);

        // Checked again because the base method's early return ends only that method; without this
        // check, getServices would be called on a null GATT.
        if (device.isInOverTheAirUpdateMode() || device.getBluetoothGatt() == null) {
            return;
        }

        // Every service is searched, not only one, so a settings characteristic matches by UUID
        // wherever it sits; a UUID offered by two services is read twice.
        for (BluetoothGattService service : device.getBluetoothGatt().getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                final String characteristicUuid = characteristic.getUuid().toString();
                // UUID.toString gives lower-case hex, so the SETTINGS constants must be in that
                // form to match.
                if (SETTINGS.contains(characteristicUuid)) {
                    device.getReadController().readCharacteristic(characteristicUuid, new Callback() {
                        @Override
                        public void onFailure(Throwable e) {
                            Log.BSLog("[" + device.getSerialNumber() + "] Error reading " + characteristicUuid, e);
                        }
                    });
                }
            }
        }

        // One callback serves all five notify calls, so its log line does not tell which of them
        // failed.
        Callback logFailure = new Callback() {
            @Override
            public void onFailure(Throwable e) {
                Log.BSLog("[" + device.getSerialNumber() + "] Error enabling V1 notifications", e);
            }
        };
        NotifyController notifyController = device.getNotifyController();
        notifyController.setEnvDataNotify(true, logFailure);
        notifyController.setAccDataNotify(true, logFailure);
        notifyController.setAccActivityNotify(true, logFailure);
        notifyController.setBatteryNotify(true, logFailure);
        notifyController.setErrorByteNotify(true, logFailure);
    }
}
