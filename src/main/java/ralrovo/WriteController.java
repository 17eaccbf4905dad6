/*
 * Encodes device settings into byte arrays and writes them to GATT characteristics of one Device,
 * choosing characteristic UUIDs by the device's version. Every write funnels through the
 * four-argument writeDataToCharacteristic. That method fails at once when the device is not
 * connected or the characteristic is not among the discovered services, and otherwise queues a
 * BLECommand on the shared BLE queue. The setting writers wrap the caller's Callback so that the
 * Device model is updated only after a successful write, and failures reach the caller as
 * DeviceWriteException subtypes. Multi-byte values follow BLEVersion.useLittleEndian.
 */
package ralrovo;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import ralrovo.exception.BLEQueueException;
import ralrovo.exception.DeviceWriteException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

final public class WriteController {

    /**
     * Target of every write. Its BLE state, GATT connection and version decide whether a write
     * happens and where it goes, and success handlers store the written values on it.
     */
    private Device device = null;

    WriteController(Device inputDevice) {
        device = inputDevice;
    }

    /**
     * Writes the interval as a 4-byte int; for example, 60 is 3C 00 00 00 little-endian or 00 00
     * 00 3C big-endian. The device's stored interval changes only once the write succeeds.
     */
    public void writeEnvironmentalMeasurementInterval(final int interval, final Callback callback) {
        ByteBuffer buffer = ByteBuffer.allocate(4);

        // ByteBuffer starts big-endian, so only the little-endian case needs an explicit order.
        if (BLEVersion.useLittleEndian) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        buffer.putInt(interval);

        Callback intervalCallback = new Callback() {

            @Override
            public void onSuccess() {
                device.setMeasurementInterval(interval);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new DeviceWriteException.Unknown(throwable));
                }
            }

        };

        String measurementIntervalCharacteristicUUIDString = BLEDefinitions.ASEnvMeasIntervalCharactUUID;

        if (device.isVersion3()) {
            measurementIntervalCharacteristicUUIDString = BLEDefinitions.ASEnvironmentalMeasurementIntervalCharacteristicUUIDv3;
        }

        writeDataToCharacteristic(buffer.array(), measurementIntervalCharacteristicUUIDString, intervalCallback);
    }

    /**
     * Only v1 devices get the alert interval written. Other versions report success at once, with
     * no write and no change to the device's stored alert interval.
     */
    public void writeEnvironmentalAlertInterval(final int interval, final Callback callback) {
        ByteBuffer buffer = ByteBuffer.allocate(4);

        if (BLEVersion.useLittleEndian) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        buffer.putInt(interval);

        Callback intervalCallback = new Callback() {

            @Override
            public void onSuccess() {
                device.setAlertInterval(interval);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new DeviceWriteException.Unknown(throwable));
                }
            }

        };

        if (device.isVersion1()) {
            writeDataToCharacteristic(buffer.array(), BLEDefinitions.ASEnvAlertIntervalCharactUUID, intervalCallback);
        }
        else {
            if (callback != null) {
                callback.onSuccess();
            }
        }

    }

    /**
     * Each value is multiplied by 100 and truncated to an unsigned 16-bit char, filling 8 bytes.
     * Only values from 0 to 655.35 encode without wrapping.
     */
    public void writeEnvironmentalAlarmLimits(final float hHigh, final float hLow, final float tHigh, final float tLow, final Callback callback) {
        ByteBuffer buffer = ByteBuffer.allocate(8);

        if (BLEVersion.useLittleEndian) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        // For example, 23.456 becomes 2345.6, which truncates to 2345 (0x0929) and is stored back
        // as 23.45.
        buffer.putChar((char) (hHigh * 100));
        buffer.putChar((char) (hLow * 100));
        buffer.putChar((char) (tHigh * 100));
        buffer.putChar((char) (tLow * 100));

        // Values as they were actually encoded
        final float hHighWritten = buffer.getChar(0) / 100.0f;
        final float hLowWritten = buffer.getChar(2) / 100.0f;
        final float tHighWritten = buffer.getChar(4) / 100.0f;
        final float tLowWritten = buffer.getChar(6) / 100.0f;

        Callback intervalCallback = new Callback() {

            @Override
            public void onSuccess() {
                device.setHardwareHumidAlarmMax(hHighWritten);
                device.setHardwareHumidAlarmMin(hLowWritten);
                device.setHardwareTempAlarmMax(tHighWritten);
                device.setHardwareTempAlarmMin(tLowWritten);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new DeviceWriteException.Unknown(throwable));
                }
            }

        };

        // v1 devices get the limits written and stored on success. Other versions only store the
        // limits locally and persist them through saveDevices, then report success.
        if (device.isVersion1()) {
            writeDataToCharacteristic(buffer.array(), BLEDefinitions.ASEnvAlarmLimitsCharactUUID, intervalCallback);
        }
        else {
            device.setHardwareHumidAlarmMax(hHighWritten);
            device.setHardwareHumidAlarmMin(hLowWritten);
            device.setHardwareTempAlarmMax(tHighWritten);
            device.setHardwareTempAlarmMin(tLowWritten);
            SystemManager.shared().getDeviceManager().saveDevices();
            if (callback != null) {
                callback.onSuccess();
            }
        }


    }

    /**
     * The mode is sent as a single code byte: 0x00 for off, 0x01 for activity and g-force, 0x02
     * for activity only. A mode not listed leaves the byte at 0x00.
     */
    public void writeAcceleromterMode(final Device.AccelerometerMode mode, final Callback callback) {
        byte[] buffer = new byte[1];
        switch (mode) {
            case ACCELEROMETER_MODE_OFF:
                buffer[0] = 0x00;
                break;
            case ACCELEROMETER_MODE_ACTIVITY_AND_GFORCE:
                buffer[0] = 0x01;
                break;
            case ACCELEROMETER_MODE_ACTIVITY_ONLY:
                buffer[0] = 0x02;
                break;
            default:
                break;
        }

        String freeFallAlgoEnableCharacteristicUUIDString = BLEDefinitions.ASAccEnableCharactUUID;

        if (device.isVersion3()) {
            freeFallAlgoEnableCharacteristicUUIDString = BLEDefinitions.ASAccelerometerModeCharacteristicUUIDv3;
        }

        writeDataToCharacteristic(buffer, freeFallAlgoEnableCharacteristicUUIDString, new Callback() {

            @Override
            public void onSuccess() {
                device.setAccelerometerMode(mode);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new DeviceWriteException.Unknown(throwable));
                }
            }

        });
    }

    /**
     * The threshold is sent as a count of 0.0625 steps in 2 bytes; for example, 1.5 / 0.0625 = 24
     * (0x0018). Inputs outside the open range (0, 16) are rejected with DataOutOfRange without
     * writing. Encodings of 255 are also rejected, so 15.95 (255.2 truncated to 255) fails while
     * 15.9 (254) passes.
     */
    public void writeAccelerometerThreshold(final float input, final Callback callback) {
        final ByteBuffer buffer = ByteBuffer.allocate(2);

        if (BLEVersion.useLittleEndian) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        // The cast truncates toward zero, so a positive input below 0.0625 encodes as 0 and is
        // still written.
        buffer.putChar((char) (input / 0.0625));

        if (input >= 16.0f || input <= 0.0f || buffer.getChar(0) >= 0xff) {
            if (callback != null) {
                callback.onFailure(new DeviceWriteException.DataOutOfRange(null));
            }
        }
        else {
            String freeFallDetectThresholdCharcteristic = BLEDefinitions.ASAccThresholdCharactUUID;

            if (device.isVersion3()) {
                freeFallDetectThresholdCharcteristic = BLEDefinitions.ASImpactThresholdCharacteristicUUIDv3;
            }

            writeDataToCharacteristic(buffer.array(), freeFallDetectThresholdCharcteristic, new Callback() {

                @Override
                public void onSuccess() {
                    // Decodes the stored threshold from the bytes actually written, read back in
                    // the buffer's own order; for example, 24 gives 1.5.
                    final float threshold = (float) ((buffer.getChar(0) & 0xff) * 0.0625);

                    // Saving
                    device.setAccelerometerThreshold(threshold);

                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (callback != null) {
                        callback.onFailure(new DeviceWriteException.Unknown(throwable));
                    }
                }

            });
        }
    }

    public void writePIO(final int pioState, final Callback callback) {
    }

    /**
     * Only the low 8 bits of blinkState are sent; for example, 257 becomes 0x01. Failures are
     * logged before being rewrapped.
     */
    public void blink(final int blinkState, final Callback callback) {
        String blinkLEDCharcteristicUUIDString = BLEDefinitions.ASBlinkCharactUUID;

        if (device.isVersion3()) {
            blinkLEDCharcteristicUUIDString = BLEDefinitions.ASBlinkCharacteristicUUIDv3;
        }

        writeDataToCharacteristic(new byte[] {(byte) blinkState}, blinkLEDCharcteristicUUIDString, new Callback() {

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.BSLog("Failed to blink sensor", throwable);
                if (callback != null) {
                    callback.onFailure(new DeviceWriteException.Unknown(throwable));
                }
            }

        });
    }

    /**
     * v1 devices get 0x01 on the realtime characteristic, with the caller's callback passed
     * through unchanged. Other versions get 0x00 on the measurement buffer characteristic, but
     * only when the device has a connection routine; without one nothing is written and the
     * callback is not called.
     */
    public void writeRealtimeMode(final Callback callback) {
        byte[] bufferData = new byte[1];

        if (device.isVersion1()) {
            // Note: This characteristic is only available when Sensor ID is v1
            String realtimeCharacteristicString = BLEDefinitions.ASEnvRealtimeCharactUUID;

            bufferData[0] = 0x01;
            writeDataToCharacteristic(bufferData, realtimeCharacteristicString, callback);
        }
        else {
            String realtimeCharacteristicString = BLEDefinitions.ASEnvironmentalMeasurementBufferCharacteristicUUIDv3;

            if (device.getConnectionRoutine() != null) {
                bufferData[0] = 0x00;
                writeDataToCharacteristic(bufferData, realtimeCharacteristicString, new Callback() {

                    @Override
                    public void onSuccess() {
                        super.onSuccess();

                        // Services are read again from index 0 after the buffer write succeeds and
                        // before the caller hears of success.
                        device.getConnectionRoutine().readServices(device, 0);

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        super.onFailure(throwable);

                        if (callback != null) {
                            callback.onFailure(throwable);
                        }
                    }

                    @Override
                    public void onSuccess(byte[] data) {
                        super.onSuccess(data);

                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends the registration bytes unchanged; v3 devices use their own characteristic.
     */
    void writeRegistration(final byte[] buffer, final Callback callback) {
        String registrationCharcteristicUUIDString = BLEDefinitions.ASRegistrationCharactUUID;

        if (device.isVersion3()) {
            registrationCharcteristicUUIDString = BLEDefinitions.ASRegistrationCharacteristicUUIDv3;
        }

        writeDataToCharacteristic(buffer, registrationCharcteristicUUIDString, callback);
    }

    /**
     * Writes the length as a 2-byte short to the given characteristic; for example, 512 is 00 02
     * little-endian or 02 00 big-endian.
     */
    public void prepareBufferToReadLength(String characteristicUUID, short length, final Callback callback) {
        ByteBuffer buffer = ByteBuffer.allocate(2);

        if (BLEVersion.useLittleEndian) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        buffer.putShort(length);

        writeDataToCharacteristic(buffer.array(), characteristicUUID, callback);
    }

    /**
     * Only start fills the first two of the four bytes, and the last two stay zero; for example,
     * start 10 little-endian gives 0A 00 00 00.
     */
    public void deleteBuffer(String characteristic, short start, final Callback callback) {
        ByteBuffer buffer = ByteBuffer.allocate(4);

        if (BLEVersion.useLittleEndian) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        buffer.putShort(start);

        writeDataToCharacteristic(buffer.array(), characteristic, callback);
    }

    /**
     * Always targets the v3 time sync characteristic whatever the device version. When that
     * characteristic is not discovered, the write fails with CharacteristicUndiscovered.
     */
    public void writeTimeSync(byte[] buffer, final Callback callback) {
        String timeSyncCharacteristicString = BLEDefinitions.ASTimeSyncCharacteristicUUIDv3;

        writeDataToCharacteristic(buffer, timeSyncCharacteristicString, callback);
    }

    /**
     * A null service UUID makes the lookup search every discovered service.
     */
    private void writeDataToCharacteristic(final byte[] buffer, final String characteristicUUID, final Callback callback) {
        this.writeDataToCharacteristic(buffer, null, characteristicUUID, callback);
    }

    private void writeDataToCharacteristic(final byte[] buffer, final String serviceUUID, final String characteristicUUID, final Callback callback) {
        // A one-element array, because the anonymous BLECommand can only capture effectively final
        // locals but needs the characteristic found below.
        final BluetoothGattCharacteristic[] bluetoothGattCharacteristic = {null};
        boolean foundCharacteristic = false;

        // Any state other than connected fails at once with NotConnected and queues nothing.
        if (device.getBLEState() != Device.BLEState.BLE_STATE_CONNECTED) {
            if (callback != null) {
                callback.onFailure(new DeviceWriteException.NotConnected(null));
            }
            return;
        }

        // With no GATT connection, foundCharacteristic stays false and the write fails below with
        // CharacteristicUndiscovered.
        if (device.getBluetoothGatt() != null) {
            for (int j = 0; j < device.getBluetoothGatt().getServices().size(); j++) {
                BluetoothGattService service = device.getBluetoothGatt().getServices().get(j);

                // UUID.fromString throws IllegalArgumentException on a malformed string, and the
                // loop stops at the first service holding the characteristic.
                if (serviceUUID == null || service.getUuid().equals(UUID.fromString(serviceUUID))) {
                    bluetoothGattCharacteristic[0] = service.getCharacteristic(UUID.fromString(characteristicUUID));
                    if (bluetoothGattCharacteristic[0] != null) {
                        // UUID.toString yields lowercase hex, so only a lowercase canonical
                        // characteristicUUID matches here, even though fromString also accepts
                        // uppercase.
                        if (bluetoothGattCharacteristic[0].getUuid().toString().equals(characteristicUUID)) {
                            foundCharacteristic = true;
                            break;
                        }
                    }
                }
            }
        }

        if (!foundCharacteristic) {
            if (callback != null) {
                callback.onFailure(new DeviceWriteException.CharacteristicUndiscovered(null));
            }
            return;
        }

        // This method only enqueues the write. The caller's callback fires later, through this
        // command's onSuccess and onFailure overrides.
        BLECommand command = new BLECommand(device) {

            @Override
            void execute() {
                bluetoothGattCharacteristic[0].setValue(buffer);
                // The GATT connection is checked again because execute runs later than the lookup,
                // when the connection may be gone.
                if (device.getBluetoothGatt() != null) {
                    device.getBluetoothGatt().writeCharacteristic(bluetoothGattCharacteristic[0]);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            // A queue Disconnected error is reported as NotConnected; a null or any other
            // throwable is reported as Unknown.
            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    if (throwable == null) {
                        callback.onFailure(new DeviceWriteException.Unknown(throwable));
                    }
                    else if (throwable instanceof BLEQueueException.Disconnected) {
                        callback.onFailure(new DeviceWriteException.NotConnected(throwable));
                    }
                    else {
                        callback.onFailure(new DeviceWriteException.Unknown(throwable));
                    }
                }
            }

        };
        // Writes from every WriteController share the one queue held by SystemManager, so they run
        // in the order they were queued.
        SystemManager.shared().getBLEQueue().queueCommand(command);
    }

    /**
     * Writes the value as a 4-byte int. rxOrTx true targets the OTAU key characteristic, and false
     * targets the characteristic whose UUID is written inline.
     */
    public void writeDataTransferValue(int interval, boolean rxOrTx, final Callback callback) {
        ByteBuffer buffer = ByteBuffer.allocate(4);

        if (BLEVersion.useLittleEndian) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        buffer.putInt(interval);

        if (rxOrTx) {
            writeDataToCharacteristic(buffer.array(), BLEDefinitions.ASOTAUKeyCharacteristicUUID, callback);
        }
        else {
            writeDataToCharacteristic(buffer.array(), "00001018-d102-11e1-9b23-00025b00a5a5", callback);
        }
    }

    /**
     * Only the low byte of sckey is sent. The true branch searches only the boot service, while
     * the false branch searches every service.
     */
    public void writeCSKey(int sckey, boolean rxOrTx, final Callback callback) {
        if (rxOrTx) {
            this.writeDataToCharacteristic(new byte[]{(byte) sckey}, BLEDefinitions.ASOTAUBootServiceUUID, BLEDefinitions.ASOTAUKeyCharacteristicUUID, callback);
        }
        else {
            this.writeDataToCharacteristic(new byte[]{(byte) sckey}, "00001018-d102-11e1-9b23-00025b00a5a5", callback);
        }
    }

    /**
     * Sends the key bytes unchanged, choosing the target the same way as the int overload.
     */
    public void writeCSKey(final byte[] key, boolean rxOrTx, final Callback callback) {
        if (rxOrTx) {
            writeDataToCharacteristic(key, BLEDefinitions.ASOTAUBootServiceUUID, BLEDefinitions.ASOTAUKeyCharacteristicUUID, callback);
        }
        else {
            writeDataToCharacteristic(key, "00001018-d102-11e1-9b23-00025b00a5a5", callback);
        }
    }

    /**
     * Sends the low byte of state to the named characteristic; a null service string searches
     * every service.
     */
    public void setDeviceMode(final String serviceString, final String characteristicString, final int state, final Callback callback) {
        writeDataToCharacteristic(new byte[] {(byte) state}, serviceString, characteristicString, callback);
    }

    /**
     * Each fragment goes unchanged to the inline characteristic under the boot service, and
     * fragments are written in the order this method is called.
     */
    public void writeOTAUData(final byte[] fragment, final Callback callback) {
        writeDataToCharacteristic(fragment, BLEDefinitions.ASOTAUBootServiceUUID, "00001014-d102-11e1-9b23-00025b00a5a5", callback);
    }

}
