// Stand-in for Android's GATT client (BluetoothGatt) connected to a stand-in Sensor: the calls the
// SDK makes reach the sensor model, and each is answered later on the main looper, never inside
// the call, as a Bluetooth stack answers. Use it with @Config(shadows = ShadowSensorGatt.class).
package standin.sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowSensorGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    private Sensor sensor() {
        return Sensor.at(gatt.getDevice().getAddress());
    }

    /** BluetoothDevice.connectGatt hands the new gatt its callback: the connection attempt. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        Sensor sensor = sensor();
        if (sensor != null) {
            for (BluetoothGattService service : sensor.services()) {
                addDiscoverableService(service);
            }
            sensor.accept(gatt);
        }
    }

    @Implementation
    @Override
    protected boolean connect() {
        Sensor sensor = sensor();
        if (sensor != null) {
            sensor.accept(gatt);
        }
        return sensor != null;
    }

    @Implementation
    @Override
    protected void disconnect() {
        Sensor sensor = sensor();
        if (sensor != null) {
            sensor.release(gatt, true);
        }
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        Sensor sensor = sensor();
        if (sensor != null) {
            sensor.release(gatt, false);
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        return answer(() -> super.discoverServices());
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        return answer(() -> getGattCallback().onReadRemoteRssi(gatt, sensor().rssi, BluetoothGatt.GATT_SUCCESS));
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        return answer(() -> {
            characteristic.setValue(sensor().read(characteristic.getUuid().toString()));
            getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Only PROPERTY_WRITE lets a write through here, while Android's
        // BluetoothGatt.writeCharacteristic also accepts a characteristic that has only
        // PROPERTY_WRITE_NO_RESPONSE.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
            return false;
        }
        byte[] value = characteristic.getValue().clone();
        return answer(() -> {
            sensor().write(characteristic.getUuid().toString(), value);
            // Each answered read or write reports GATT_SUCCESS here, whereas a device can report
            // an error status.
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        byte[] value = descriptor.getValue().clone();
        return answer(() -> {
            sensor().subscribe(descriptor.getCharacteristic().getUuid().toString(), value);
            getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
    }

    /** Posts the sensor's answer; an answer is lost when the link drops before it is sent. */
    private boolean answer(Runnable reply) {
        Sensor sensor = sensor();
        if (sensor == null || !sensor.isLinked(gatt)) {
            return false;
        }
        // No busy check: a second request before the first is answered is queued here, while
        // Android's BluetoothGatt returns false as long as an operation is pending.
        Sensor.later(() -> {
            if (sensor.isLinked(gatt)) {
                reply.run();
            }
        });
        return true;
    }
}
