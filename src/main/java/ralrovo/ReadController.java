/*
 * Looks up a GATT characteristic on a connected device and reads it through the shared BLE command
 * queue, reporting the outcome to a Callback. The two-argument readCharacteristic hands off to the
 * three-argument one with no service filter. That method checks the GATT and connection state,
 * searches the discovered services, then queues a BLECommand whose execute issues the read and
 * whose onSuccess and onFailure relay to the caller. Each failure before queuing makes at most one
 * onFailure call and then returns.
 */
package ralrovo;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import ralrovo.exception.DeviceReadException;

import java.util.UUID;

public class ReadController {
    private Device device = null;

    ReadController(Device _device) {
        device = _device;
    } 

    /**
     * Reads characteristic value with callback
     *
     * @param char_uuid    UUID of characteristic to be read
     */
    public void readCharacteristic(String char_uuid, final Callback callback) {
        // search all services
        readCharacteristic(null, char_uuid, callback);
    }

    /**
     * Passing null for serv_uuid searches every discovered service; otherwise only services whose
     * UUID equals serv_uuid are searched, and the first one holding the characteristic wins.
     */
    public void readCharacteristic(String serv_uuid, String char_uuid, final Callback callback) {
        // With no callback, a missing GATT is not reported and the read is skipped.
        if (device.getBluetoothGatt() == null) {
            if (callback != null) {
                callback.onFailure(new DeviceReadException.CharacteristicReadFail(null));
            }
            return;
        }

        if (device.getBLEState() == Device.BLEState.BLE_STATE_CONNECTED) {
            boolean success = false;
            BluetoothGattCharacteristic gattCharacteristic = null;

            for (int i = 0; i < device.getBluetoothGatt().getServices().size(); i++) {
                BluetoothGattService gattService = device.getBluetoothGatt().getServices().get(i);
                if (serv_uuid == null || (gattService.getUuid().equals(UUID.fromString(serv_uuid)))) {
                    // UUID.fromString throws IllegalArgumentException for a malformed string, and
                    // nothing here catches it.
                    gattCharacteristic = gattService.getCharacteristic(UUID.fromString(char_uuid));
                    // The string comparison needs char_uuid in the lower-case form that
                    // UUID.toString produces. An upper-case input parses and finds the
                    // characteristic but fails this check, so the search moves on and can end as
                    // CharacteristicUndiscovered.
                    if (gattCharacteristic != null && gattCharacteristic.getUuid().toString().equals(char_uuid)) {
                        success = true;
                        break;
                    }
                }
            }

            if (!success) {
                Log.BSLog("[" + device.getSerialNumber() + "] Reading characteristic failed as characteristic not found." + char_uuid);

                if (callback != null) {
                    callback.onFailure(new DeviceReadException.CharacteristicUndiscovered(null));
                }
                return;
            }

            final Device finalDevice = device;
            final BluetoothGattCharacteristic finalGattCharacteristic = gattCharacteristic;

            // The read runs later, when the queue reaches this command, so execute checks the GATT
            // again in case it was cleared in the meantime.
            SystemManager.shared().getBLEQueue().queueCommand(new BLECommand(device) {
                @Override
                void execute() {
                    if (finalDevice.getBluetoothGatt() != null) {
                        finalDevice.getBluetoothGatt().readCharacteristic(finalGattCharacteristic);
                    }
                }

                @Override
                public void onSuccess() {
                    // Both onSuccess overloads run, and the second receives the value the
                    // characteristic holds once the read has completed.
                    if (callback != null) {
                        callback.onSuccess();
                        callback.onSuccess(finalGattCharacteristic.getValue());
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    Log.BSLog("[" + device.getSerialNumber() + "] Reading characteristic failed", error);

                    if (callback != null) {
                        callback.onFailure(new DeviceReadException.CharacteristicReadFail(error));
                    }
                }
            });
        }
        else if (callback != null) {
            // Any BLE state other than connected is reported as NotConnected when a callback is
            // present.
            callback.onFailure(new DeviceReadException.NotConnected(null));
        }
    }

}
