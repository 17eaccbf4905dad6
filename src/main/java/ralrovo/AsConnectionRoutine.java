package ralrovo;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

/**
 * The part of a session start that does not depend on the firmware: once the software revision
 * is known, the other Device Information values (manufacturer, model, serial, hardware and
 * firmware revisions, system id) are read, and DataUpdater keeps them. The version routines add
 * their own reads on top.
 */
public class AsConnectionRoutine {

    /**
     * Queues a read of every Device Information characteristic but the software revision; each
     * failure is only logged, so one unreadable value does not stop the others.
     */
    public void readServices(final Device device, final int status) {
        // Nothing is read during an over-the-air update or without a GATT connection.
        if (device.isInOverTheAirUpdateMode() || device.getBluetoothGatt() == null) {
            return;
        }

        for (BluetoothGattService service : device.getBluetoothGatt().getServices()) {
            // UUID.toString gives lower-case hex, so the definitions must be written in lower case
            // to match.
            if (service.getUuid().toString().equals(BLEDefinitions.ASDevInfoServiceUUID)) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    final String characteristicUuid = characteristic.getUuid().toString();
                    // The software revision was read by the handler, which chose this routine by it.
                    if (!characteristicUuid.equals(BLEDefinitions.ASSoftwareRevCharactUUID)) {
                        device.getReadController().readCharacteristic(characteristicUuid, new Callback() {
                            @Override
                            public void onFailure(Throwable e) {
                                Log.BSLog("[" + device.getSerialNumber() + "] Error reading " + characteristicUuid, e);
                            }
                        });
                    }
                }
            }
        }
    }
}
