/*
 * Lists the GATT events a subclass must handle, each with the Device it concerns. The int status
 * values come from Android's GATT callbacks, where BluetoothGatt.GATT_SUCCESS, 0, means success.
 */
package ralrovo;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

abstract class BLEHandler {

    abstract void onCharacteristicWrite(Device device, BluetoothGattCharacteristic characteristic, int status);
    abstract void onCharacteristicRead(Device device, BluetoothGattCharacteristic characteristic, int status);
    abstract void onCharacteristicChanged(Device device, BluetoothGattCharacteristic characteristic);
    abstract void onDescriptorRead(Device device, BluetoothGattDescriptor descriptor, int status);
    abstract void onDescriptorWrite(Device device, BluetoothGattDescriptor descriptor, int status);
    /**
     * Android reports rssi in dBm.
     */
    abstract void onReadRSSI(Device device, int rssi, int status);

    abstract void onConnect(Device device, int status);
    abstract void onDisconnect(Device device, int status);
    abstract void onServicesDiscovered(Device device, int status);

}
