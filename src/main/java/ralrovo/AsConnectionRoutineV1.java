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
            "38e61100-3630-11e5-81cc-0002a5d5c51b",
            "3d1b5640-3630-11e5-9b71-0002a5d5c51b",
            "42e37080-3630-11e5-b2c0-0002a5d5c51b",
            "543bbf40-3630-11e5-9f31-0002a5d5c51b",
            "57be7d60-3630-11e5-a315-0002a5d5c51b",
            "5d468160-3630-11e5-9b4a-0002a5d5c51b",
            "00002a19-0000-1000-8000-00805f9b34fb");

    @Override
    public void readServices(final Device device, final int status) {
        Log.BSLog("Reading V1 services for " + device.getSerialNumber());
        super.readServices(device, status);

        if (device.isInOverTheAirUpdateMode() || device.getBluetoothGatt() == null) {
            return;
        }

        for (BluetoothGattService service : device.getBluetoothGatt().getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                final String characteristicUuid = characteristic.getUuid().toString();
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
