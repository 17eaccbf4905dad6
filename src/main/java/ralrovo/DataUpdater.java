/*
 * Turns each value read or notified from a device's Bluetooth LE characteristics into state on
 * that device or its container. `update` chooses a parser by the characteristic's UUID and
 * broadcasts a read event when the parser returns no error. Sensor parsers build data points from
 * little-endian byte fields, append them to the container, save the containers and queue each
 * point for upload through the shared `SystemManager`. Setting parsers store values on the device
 * and save the device list. The time helpers at the end convert between six-byte device timestamps
 * and `Date` values.
 */
package ralrovo;

import android.bluetooth.BluetoothGattCharacteristic;

import ralrovo.exception.DeviceBLEDataException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

class DataUpdater {

    /**
     * Returns null on success, or the parser's error. No broadcast is sent on error. While the
     * device is in over-the-air update mode, every characteristic is handed to the device unparsed
     * and null is returned.
     */
    public static Throwable update (Device device, BluetoothGattCharacteristic characteristic) {
        Throwable error = null;

        // `UUID.toString` yields lowercase hex, so the `BLEDefinitions` constants must use that
        // exact form for any branch to match.
        String uuid = characteristic.getUuid().toString();

        // During an over-the-air update the device's own handler consumes all traffic, so none of
        // the parsing below runs.
        if (device.isInOverTheAirUpdateMode()) {
            device.onCharacteristicUpdate(characteristic);
        } else {

            // A packet that is too short to parse still returns null from several parsers, so the
            // read broadcast is sent even though nothing was stored.
            if (uuid.equals(BLEDefinitions.ASEnvDataCharactUUID)) {
                error = updateEnvironmentalData(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASEnvDataCharactUUID, error);
                }

                // After each environmental packet, whether it was accepted or rejected, a read of
                // the error characteristic is requested so the error byte is refreshed alongside
                // the data.
                device.getReadController().readCharacteristic(BLEDefinitions.ASErrorCharactUUID, null);

            } else if (uuid.equals(BLEDefinitions.ASEnvMeasIntervalCharactUUID)) {
                error = updateEnvironmentalMeasurementInterval(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASEnvMeasIntervalCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASEnvAlertIntervalCharactUUID)) {
                error = updateEnvironmentalAlertInterval(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASEnvAlertIntervalCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASEnvAlarmLimitsCharactUUID)) {
                error = updateEnvironmentalAlarmLimits(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASEnvAlarmLimitsCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASAccDataCharactUUID)) {
                error = updateAccelerometerData(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASAccDataCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASAccActivityCharactUUID)) {
                error = updateAccelerometerActivityData(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASAccActivityCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASAccEnableCharactUUID)) {
                error = updateAccelerometerEnable(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASAccEnableCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASAccThresholdCharactUUID)) {
                error = updateAccelerometerThreshold(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASAccThresholdCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASErrorCharactUUID)) {
                error = updateErrorByte(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASErrorCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASPIOCharactUUID)) {
                error = updatePIOData(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASPIOCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASAIOCharactUUID)) {
                error = updateAIOData(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASAIOCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASRegistrationCharactUUID) || uuid.equals(BLEDefinitions.ASRegistrationCharacteristicUUIDv3)) {
                // Registration values are accepted without parsing and, unlike the other branches,
                // no read broadcast follows.
                error = updateRegistration(device, characteristic.getValue());

            } else if (uuid.equals(BLEDefinitions.ASBatteryCharactUUID)) {
                error = updateBattery(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASBatteryCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASManNameCharactUUID)) {
                error = updateManufacturerName(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASManNameCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASModelNoCharactUUID)) {
                error = updateModelNumber(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASModelNoCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASSerialNoCharactUUID)) {
                error = updateSerialNumber(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASSerialNoCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASHardwareRevCharactUUID)) {
                error = updateHardwareRevision(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASHardwareRevCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASFirmwareRevCharactUUID)) {
                error = updateFirmwareRevision(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASFirmwareRevCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASSoftwareRevCharactUUID)) {
                error = updateSoftwareRevision(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASSoftwareRevCharactUUID, error);
                }

            }else if (uuid.equals(BLEDefinitions.ASSystemIDCharactUUID)) {
                error = updateBLESystemID(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASSystemIDCharactUUID, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASErrorStateCharacteristicUUIDv3)) {
                // The v3 error-state characteristic goes through the same error-byte parser as the
                // older error characteristic, but is broadcast under its own UUID.
                error = updateErrorByte(device, characteristic.getValue());
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASErrorStateCharacteristicUUIDv3, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASEnvironmentalMeasurementBufferSizeCharacteristicUUIDv3)) {
                // For the v3 buffer and buffer-size characteristics no parser runs here; `error`
                // is still null, so only the read broadcast is sent.
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASEnvironmentalMeasurementBufferSizeCharacteristicUUIDv3, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASEnvironmentalMeasurementBufferCharacteristicUUIDv3)) {
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASEnvironmentalMeasurementBufferCharacteristicUUIDv3, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASImpactBufferSizeCharacteristicUUIDv3)) {
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASImpactBufferSizeCharacteristicUUIDv3, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASImpactBufferCharacteristicUUIDv3)) {
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASImpactBufferCharacteristicUUIDv3, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASActivityBufferCharacteristicUUIDv3)) {
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASActivityBufferCharacteristicUUIDv3, error);
                }

            } else if (uuid.equals(BLEDefinitions.ASActivityBufferSizeCharacteristicUUIDv3)) {
                if (error == null) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION, device.getContainer(), BLEDefinitions.ASActivityBufferSizeCharacteristicUUIDv3, error);
                }

            } else {
                // Any UUID not listed above yields an `UnknownCharacteristic` error and no
                // broadcast.
                error = new DeviceBLEDataException.UnknownCharacteristic(null);
            }
        }
        return error;

    }

    /**
     * Expects exactly 10 bytes: a six-byte timestamp, then humidity and temperature as signed
     * little-endian 16-bit values in hundredths. A packet is stored only if both readings are in
     * range and its date differs from the last stored environmental point. A rejected packet
     * returns an error and changes nothing.
     */
    public static Throwable updateEnvironmentalData (Device device, byte[] buffer) {
        DeviceBLEDataException error = null;

        if (buffer.length == 10) {
            // The high byte is not masked, so it sign-extends and the result is a signed 16-bit
            // value. For example, bytes 0x9C at index 8 and 0xFF at index 9 give -100, which is
            // -1.00 degrees.
            int humInteger = (buffer[7] << 8) | (buffer[6] & 0xFF);
            int tempInteger = (buffer[9] << 8) | (buffer[8] & 0xFF);

            // Raw hundredths are scaled to units. For example, 0x1388 (5000) becomes 50.00 percent
            // humidity.
            double humidity = humInteger / 100.0;
            double temperature = tempInteger / 100.0;

            // Make sure that the data is within normal bounds
            if (humidity < 0 || humidity > 100) {

                Log.BSLog("["+ device.getSerialNumber() + "] Bad environmental packet: Humidity is out of bounds");
                error = new DeviceBLEDataException.EnvironmentalHumidityOutOfRange(null);

            } else if (temperature < -50 || temperature > 150) {

                Log.BSLog("["+ device.getSerialNumber() + "] Bad environmental packet: Temperature is out of bounds");
                error = new DeviceBLEDataException.EnvironmentalTemperatureOutOfRange(null);

            } else {
                // The timestamp is decoded only after both range checks pass. Bounds are
                // inclusive: humidity from 0 to 100 and temperature from -50 to 150.
                Date date = getDateFromBuffer(device, buffer);
                Log.BSLog("["+ device.getSerialNumber() + "] Env Data: Date - " + date.toString() + ", Humidity - " + humidity + ", Temperature - " + temperature);

                // Duplicates are detected only against the most recent stored point, by exact
                // millisecond equality of dates. An empty list skips the check, so the first
                // packet is always accepted.
                int envSize = device.getContainer().getEnvironmentalData().size();

                //Packet is the same as packet before
                if (!device.getContainer().getEnvironmentalData().isEmpty() &&
                        date.compareTo(device.getContainer().getEnvironmentalData().get(envSize - 1).getDate()) == 0) {

                    Log.BSLog("["+ device.getSerialNumber() + "] Bad environmental packet: Packet is same as last data added");
                    error = new DeviceBLEDataException.EnvironmentalDateNotUnique(null);

                } else {
                    DataPoint.EnvironmentalDataPoint point = new DataPoint.EnvironmentalDataPoint();
                    // Only the stored copies are rounded; the range checks above used the
                    // unrounded values.
                    point.setHumidity(Utils.roundNumber(humidity));
                    point.setTemperature(Utils.roundNumber(temperature));
                    point.setDate(date);

                    device.getContainer().addEnvironmentalDataPoint(point);

                    // With a nonzero measurement interval, every accepted point causes the
                    // containers to be saved.
                    if (device.getMeasurementInterval() != 0) {
                        //if there is a measurement interval save all new data data points
                        SystemManager.shared().getContainerManager().saveContainers();
                    } else if (date.getTime() < device.getMeasurementInterval()) {
                        SystemManager.shared().getContainerManager().saveContainers();
                    }

                    // The point is queued for upload after it has been added locally, using the
                    // same point object that is held in the container.
                    SystemManager.shared().getCloud().getPUTQueue().putEnvironmentalDataPoint(point, device.getContainer());
                }
            }
        } else {
            // Any length other than 10, shorter or longer, is rejected as a whole.
            error = new DeviceBLEDataException.EnvironmentalBufferSizeInvalid(null);
        }

        return error;
    }
    //Builds a date from the six byte timestamp at the start of the buffer.
    // Version 1 devices send an age in microseconds, which is subtracted from the current time.
    // Newer devices send an absolute time in ticks, which is scaled by 1024 / 1000.
    private static Date getDateFromBuffer (Device device, byte[] buffer){
        // Starts from the phone's current time. The legacy path offsets from it, and the other
        // path overwrites it entirely.
        Date date = new Date();
        if (device.isVersion1()) {
            // The cast to `long` drops the fraction of a second before the value is scaled. For
            // example, 2,500,000 microseconds decodes to 2.5 seconds, is cut to 2, and 2000 ms is
            // subtracted.
            double toSubtract = (long)getTimeLegacy(Arrays.copyOfRange(buffer, 0, 6));
            date.setTime(date.getTime() - (long)(toSubtract * 1000));
        } else {
            // For example, a tick count of 1000 gives 1000 × 1024 / 1000 = 1024 ms since the
            // epoch; the multiplication happens first so integer division loses less.
            date.setTime((getTime(Arrays.copyOfRange(buffer, 0, 6)) * 1024) / 1000 );
        }

        return date;
    }

    /**
     * Reads a four-byte little-endian unsigned value into an `int` and stores it as the device's
     * measurement interval. A null or short buffer is logged and returns null, so `update` still
     * broadcasts; bytes beyond the fourth are ignored.
     */
    public static Throwable updateEnvironmentalMeasurementInterval(Device device, byte[] buffer) {
        if (buffer == null || buffer.length < 4) {
            Log.BSLog("["+ device.getSerialNumber() + "] Bad measurement interval packet: Buffer is too short");
            return null;
        }

        int i = 3;
        int tempInt = 0;

        // Walks from the most significant byte down, shifting the total left by 8 each step. For
        // example, bytes {0x10, 0x0E, 0x00, 0x00} give 0x0E10 = 3600. A top byte of 0x80 or more
        // makes the `int` negative.
        for (i = 3; i >= 0; i--) {
            tempInt = tempInt << 8;
            tempInt |= buffer[i] & 0xff;
        }

        // Because the device list is saved right after each change, the interval survives a
        // restart.
        device.setMeasurementInterval(tempInt);
        SystemManager.shared().getDeviceManager().saveDevices();

        Log.BSLog("["+ device.getSerialNumber() + "] Read measurement interval: " + tempInt);

        return null;
    }

    /**
     * Parsed exactly like the measurement interval, a four-byte little-endian value, but stored as
     * the alert interval.
     */
    public static Throwable updateEnvironmentalAlertInterval(Device device, byte[] buffer) {
        if (buffer == null || buffer.length < 4) {
            Log.BSLog("["+ device.getSerialNumber() + "] Bad alert interval packet: Buffer is too short");
            return null;
        }

        int i = 3;
        int tempInt = 0;

        for (i = 3; i >= 0; i--) {
            tempInt = tempInt << 8;
            tempInt |= buffer[i] & 0xff;
        }

        device.setAlertInterval(tempInt);
        SystemManager.shared().getDeviceManager().saveDevices();

        Log.BSLog("["+ device.getSerialNumber() + "] Read alert interval: " + tempInt);

        return null;
    }

    /**
     * Requires exactly 8 bytes holding four signed little-endian 16-bit values in hundredths, in
     * the order humidity max, humidity min, temperature max, temperature min. No range or ordering
     * check is applied before they are stored.
     */
    public static Throwable updateEnvironmentalAlarmLimits(Device device, byte[] buffer) {
        DeviceBLEDataException error = null;

        if (buffer.length != 8) {
            error = new DeviceBLEDataException.AlarmLimitsBufferSizeInvalid(null);
        } else {
            Log.BSLog("["+ device.getSerialNumber() + "] Read alarm limits: " + Arrays.toString(buffer));

            // As in the environmental packet, the high byte sign-extends, so limits below zero
            // decode correctly. For example, 0xF6 0xFF (low byte first) is -10, which is -0.10.
            int humMax = (buffer[1] << 8) | (buffer[0] & 0xFF);
            int humMin = (buffer[3] << 8) | (buffer[2] & 0xFF);
            int tempMax = (buffer[5] << 8) | (buffer[4] & 0xFF);
            int tempMin = (buffer[7] << 8) | (buffer[6] & 0xFF);

            double rawHumMax = humMax / 100.0;
            double rawHumMin = humMin / 100.0;
            double rawTempMax = tempMax / 100.0;
            double rawTempMin = tempMin / 100.0;

            // The four limits are stored as read from the device. The device list is saved only
            // once all four have been set.
            device.setHardwareHumidAlarmMax(rawHumMax);
            device.setHardwareHumidAlarmMin(rawHumMin);
            device.setHardwareTempAlarmMax(rawTempMax);
            device.setHardwareTempAlarmMin(rawTempMin);

            SystemManager.shared().getDeviceManager().saveDevices();
        }

        return error;
    }

    /**
     * Needs at least 12 bytes: a six-byte timestamp, then X, Y and Z as signed little-endian
     * 16-bit counts. Shorter input returns null without storing anything, and extra bytes are
     * ignored.
     */
    public static Throwable updateAccelerometerData(Device device, byte[] buffer) {
        DeviceBLEDataException error = null;

        if (buffer == null || buffer.length < 12) {
            Log.BSLog("["+ device.getSerialNumber() + "] Bad accelerometer packet: Buffer is too short");
            return error;
        }

        // The date is decoded before any axis, because duplicates are judged by date alone.
        Date date = getDateFromBuffer(device, buffer);

        int gForceSize = device.getContainer().getAccelerometerData().size();

        //Packet is the same as packet before
        if (!device.getContainer().getAccelerometerData().isEmpty() &&
                date.compareTo(device.getContainer().getAccelerometerData().get(gForceSize - 1).getDate()) == 0) {

            Log.BSLog("Bad accelerometer packet: Packet is same as last data added");
            error = new DeviceBLEDataException.AccelerometerDateNotUnique(null);
        } else {

            // The unmasked high byte makes each axis a signed 16-bit count, so negative
            // accelerations are preserved.
            int xAxis = (buffer[7] << 8) | (buffer[6] & 0xFF);
            int yAxis = (buffer[9] << 8) | (buffer[8] & 0xFF);
            int zAxis = (buffer[11] << 8) | (buffer[10] & 0xFF);

            // Each count is 31.25 milli-g. For example, a raw 32 gives 32 × 31.25 / 1000 = 1.0 g,
            // and a raw -64 gives -2.0 g.
            double xG = ((xAxis * 31.25)/1000.0);
            double yG = ((yAxis * 31.25)/1000.0);
            double zG = ((zAxis * 31.25)/1000.0);

            // The magnitude is the Euclidean length of the vector. For example, (1.0, 0, 0) gives
            // 1.0, and (0.6, 0.8, 0) also gives 1.0.
            double magnitude = Math.sqrt((xG * xG) + (yG * yG) + (zG * zG));

            DataPoint.AccelerometerDataPoint point = new DataPoint.AccelerometerDataPoint();
            point.setDate(date);
            point.setX(xG);
            point.setY(yG);
            point.setZ(zG);
            point.setMagnitude(magnitude);

            Log.BSLog("["+ device.getSerialNumber() + "] Acc Data: Age - " + date.getTime() + ", Date - " + date.toString() + ", Vector - (" + xG + ", " + yG + ", " + zG + "), Mag - " + magnitude);

            device.getContainer().addAccelerometerDataPoint(point);

            // Uses the same save rule as environmental data: a nonzero measurement interval saves
            // the containers for every new point.
            if (device.getMeasurementInterval() != 0) {
                //if there is a measurement interval save all new data data points
                SystemManager.shared().getContainerManager().saveContainers();
            } else if (date.getTime() < device.getMeasurementInterval()) {
                SystemManager.shared().getContainerManager().saveContainers();
            }

            SystemManager.shared().getCloud().getPUTQueue().putAccelerometerDataPoint(point, device.getContainer());
        }

        return error;
    }

    /**
     * Needs at least 7 bytes: a six-byte timestamp followed by one status byte. Points with the
     * same date as the last moving-activity point are rejected, and accepted points are stored,
     * saved and queued for upload like the other sensor points.
     */
    public static Throwable updateMovingActivityData(Device device, byte[] buffer) {
        DeviceBLEDataException error = null;

        if (buffer == null || buffer.length < 7) {
            Log.BSLog("["+ device.getSerialNumber() + "] Bad moving activity packet: Buffer is too short");
            return error;
        }

        Date date = getDateFromBuffer(device, buffer);

        int movingActivitySize = device.getContainer().getMovingActivityData().size();

        //Packet is the same as packet before
        if (!device.getContainer().getMovingActivityData().isEmpty() &&
                date.compareTo(device.getContainer().getMovingActivityData().get(movingActivitySize - 1).getDate()) == 0) {

            Log.BSLog("Bad accelerometer packet: Packet is same as last data added");
            error = new DeviceBLEDataException.MovingActivityDateNotUnique(null);
        } else {

            // The mask reads the status byte as unsigned, from 0 to 255, so 0xFF is stored as 255
            // rather than -1.
            int movingActivityStatus = buffer[6] & 0xFF;

            DataPoint.MovingActivityDataPoint point = new DataPoint.MovingActivityDataPoint();
            point.setDate(date);
            point.setMovingActivityStatus(movingActivityStatus);

            device.getContainer().addMovingActivityDataPoint(point);

            if (device.getMeasurementInterval() != 0) {
                //if there is a measurement interval save all new data data points
                SystemManager.shared().getContainerManager().saveContainers();
            } else if (date.getTime() < device.getMeasurementInterval()) {
                SystemManager.shared().getContainerManager().saveContainers();
            }

            SystemManager.shared().getCloud().getPUTQueue().putMovingDataPoint(point, device.getContainer());
        }

        return error;
    }

    /**
     * Needs at least 7 bytes: a six-byte timestamp followed by one activity byte. Duplicates are
     * checked against the date of the last stored activity point only.
     */
    public static Throwable updateAccelerometerActivityData(Device device, byte[] buffer) {
        DeviceBLEDataException error = null;

        if (buffer == null || buffer.length < 7) {
            Log.BSLog("["+ device.getSerialNumber() + "] Bad activity packet: Buffer is too short");
            return error;
        }

        Date date = getDateFromBuffer(device, buffer);

        int activitySize = device.getContainer().getActivityData().size();

        //Packet is the same as packet before
        if (activitySize > 0 && !device.getContainer().getActivityData().isEmpty()
                && date.compareTo(device.getContainer().getActivityData().get(activitySize - 1).getDate()) == 0) {

            Log.BSLog("["+ device.getSerialNumber() + "] Bad activity packet: Packet is same as last data added");
            error = new DeviceBLEDataException.ActivityDateNotUnique(null);

        } else {

            DataPoint.ActivityDataPoint point = new DataPoint.ActivityDataPoint();
            point.setDate(date);
            // Only the value 0x01 counts as active; 0x00, 0x02 or any other byte is stored as
            // inactive.
            point.setActivity(buffer[6] == 0x01);


            Log.BSLog("["+ device.getSerialNumber() + "] Act Data: Date - " + date.toString() + ", Activity - " + (point.getActivity() ? "On" : "Off"));

            device.getContainer().addActivityDataPoint(point);

            if (device.getMeasurementInterval() != 0) {
                //if there is a measurement interval save all new data data points
                SystemManager.shared().getContainerManager().saveContainers();
            } else if (date.getTime() < device.getMeasurementInterval()) {
                SystemManager.shared().getContainerManager().saveContainers();
            }

            SystemManager.shared().getCloud().getPUTQueue().putActivityDataPoint(point, device.getContainer());
        }

        return error;
    }

    /**
     * Records the first byte as an error-code data point, stamped with the phone's current time
     * rather than a device timestamp. Calling it again with the same byte therefore adds another
     * point each time.
     */
    public static Throwable updateErrorStateData(Device device, byte[] buffer) {

        if (buffer == null || buffer.length < 1) {
            Log.BSLog("["+ device.getSerialNumber() + "] Bad error state packet: Buffer is empty");
            return null;
        }

        DataPoint.ErrorCodeDataPoint point = new DataPoint.ErrorCodeDataPoint();
        Date date = new Date();
        point.setDate(date);
        // The byte is passed signed, so a code of 0xFF arrives as -1.
        point.setErrorCode(buffer[0]);

        Log.BSLog("["+ device.getSerialNumber() + "] Error Code Data: Date - " + date.toString() + ", Error Code - " + point.getErrorCode());

        device.getContainer().addErrorCodeDataPoint(point);

        if (device.getMeasurementInterval() != 0) {
            //if there is a measurement interval save all new data data points
            SystemManager.shared().getContainerManager().saveContainers();
        } else if (date.getTime() < device.getMeasurementInterval()) {
            SystemManager.shared().getContainerManager().saveContainers();
        }

        SystemManager.shared().getCloud().getPUTQueue().putErrorStateDataPoint(point, device.getContainer());

        return null;
    }

    /**
     * Maps the first byte to an accelerometer mode. An empty buffer or an unknown value returns
     * `AccelerometerModeInvalid`, and the device's mode is left unchanged.
     */
    private static Throwable updateAccelerometerEnable (Device device, byte[] buffer) {
        DeviceBLEDataException error = null;

        if (buffer == null || buffer.length < 1) {
            return new DeviceBLEDataException.AccelerometerModeInvalid(null);
        }

        Log.BSLog("["+ device.getSerialNumber() + "] Read accel enable data: " + buffer[0]);

        Device.AccelerometerMode mode;

        // 0 means off, 1 means activity and g-force, and 2 means activity only. For example, 3 or
        // -1 falls to the default branch.
        switch (buffer[0]) {
            case 0:
                mode =  Device.AccelerometerMode.ACCELEROMETER_MODE_OFF;
                break;
            case 1:
                mode = Device.AccelerometerMode.ACCELEROMETER_MODE_ACTIVITY_AND_GFORCE;
                break;
            case 2:
                mode = Device.AccelerometerMode.ACCELEROMETER_MODE_ACTIVITY_ONLY;
                break;
            default:
                mode = null;
                error = new DeviceBLEDataException.AccelerometerModeInvalid(null);
                break;
        }

        // The device is updated and saved only when the byte matched a known mode; `mode` is null
        // otherwise.
        if (error == null) {
            device.setAccelerometerMode(mode);
            SystemManager.shared().getDeviceManager().saveDevices();
        }

        return error;
    }

    /**
     * Converts the first byte, read as unsigned, into a threshold in steps of 0.0625. An empty
     * buffer is logged and returns null without changing the device.
     */
    private static Throwable updateAccelerometerThreshold (Device device, byte[] buffer) {
        DeviceBLEDataException error = null;

        if (buffer == null || buffer.length < 1) {
            Log.BSLog("["+ device.getSerialNumber() + "] Bad accel threshold packet: Buffer is empty");
            return error;
        }

        Log.BSLog("["+ device.getSerialNumber() + "] Read accel threshold data: " + buffer[0]);

        // For example, 16 gives 1.0 and 0xFF gives 255 × 0.0625 = 15.9375; without the mask, 0xFF
        // would give -0.0625.
        double value = ((buffer[0] & 0xFF) * 0.0625);

        device.setAccelerometerThreshold(((float)value));
        SystemManager.shared().getDeviceManager().saveDevices();

        return error;
    }

    /**
     * Stores the first byte as the device's current error code, saves the device list, then also
     * records it as a timestamped error-code data point.
     */
    private static Throwable updateErrorByte(Device device, byte[] buffer) {
        if (buffer == null || buffer.length < 1) {
            Log.BSLog("["+ device.getSerialNumber() + "] Bad error code packet: Buffer is empty");
            return null;
        }

        Log.BSLog("["+ device.getSerialNumber() + "] Read error code: " + buffer[0]);

        device.setErrorCode(buffer[0]);
        SystemManager.shared().getDeviceManager().saveDevices();

        // The error code is first stored on the device, then the same buffer is added to the
        // container's history and queued for upload. Its return value is ignored, and this method
        // always returns null.
        updateErrorStateData(device, buffer);

        return null;
    }

    /**
     * Accepts the value without parsing it and always returns null, so `update` broadcasts a read.
     */
    public static Throwable updatePIOData(Device device, byte[] buffer)   {
        return null;
    }

    /**
     * Accepts the value without parsing it and always returns null, so `update` broadcasts a read.
     */
    public static Throwable updateAIOData(Device device, byte[] buffer) {
        return null;
    }

    /**
     * Accepts the value without parsing it and always returns null.
     */
    private static Throwable updateRegistration(Device device, byte[] buffer) {
        return null;
    }

    /**
     * Adds a battery point with the first byte and the phone's current time, saves the containers
     * unconditionally, unlike the interval-dependent save used for sensor points, and queues the
     * point for upload.
     */
    public static Throwable updateBattery(Device device, byte[] buffer) {
        if (buffer == null || buffer.length < 1) {
            Log.BSLog("["+ device.getSerialNumber() + "] Bad battery packet: Buffer is empty");
            return null;
        }

        Log.BSLog("["+ device.getSerialNumber() + "] Read battery data: " + buffer[0]);

        DataPoint.BatteryDataPoint point = new DataPoint.BatteryDataPoint();
        point.setDate(new Date());
        // The byte is passed signed, so readings of 128 or more arrive as negative values.
        point.setBattery(buffer[0]);

        device.getContainer().addBatteryPoint(point);
        SystemManager.shared().getContainerManager().saveContainers();

        SystemManager.shared().getCloud().getPUTQueue().putBatteryDataPoint(point, device.getContainer());

        return null;
    }

    /**
     * Decodes the whole buffer as UTF-8. Malformed bytes become replacement characters rather than
     * errors, so an error is returned only if the charset name is not recognised.
     */
    private static Throwable updateManufacturerName(Device device, byte[] buffer) {
        DeviceBLEDataException error = null;
        try {
            device.setManufacturerName(new String(buffer, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            error = new DeviceBLEDataException.InvalidStringFormat(e);
        }

        return error;
    }

    /**
     * Same UTF-8 decoding as the manufacturer name, stored as the model number.
     */
    private static Throwable updateModelNumber(Device device, byte[] buffer) {
        DeviceBLEDataException error = null;
        try {
            device.setModelNumber(new String(buffer, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            error = new DeviceBLEDataException.InvalidStringFormat(e);
        }

        return error;
    }

    /**
     * Needs at least 4 bytes. The first four are reversed and hex-encoded into the serial number,
     * so the little-endian value reads most significant byte first. Extra bytes are ignored.
     */
    private static Throwable updateSerialNumber(Device device, byte[] buffer) {

        if (buffer == null || buffer.length < 4) {
            Log.BSLog("["+ device.getSerialNumber() + "] Bad serial number packet: Buffer is too short");
            return null;
        }

        byte[] serialBytes = new byte[4];

        // For example, input bytes {0x01, 0x02, 0x03, 0x04} are reordered to 04 03 02 01 before
        // hex encoding.
        serialBytes[0] = buffer[3];
        serialBytes[1] = buffer[2];
        serialBytes[2] = buffer[1];
        serialBytes[3] = buffer[0];

        device.setSerialNumber(AdvertisementCheck.bytesToHex(serialBytes));

        // The log prefix uses the new serial number, because `setSerialNumber` has already run.
        Log.BSLog("["+ device.getSerialNumber() + "] Read serial number: " + device.getSerialNumber());

        SystemManager.shared().getDeviceManager().saveDevices();
        return null;
    }

    /**
     * Same UTF-8 decoding as the other text fields, stored as the hardware revision.
     */
    private static Throwable updateHardwareRevision(Device device, byte[] buffer) {
        DeviceBLEDataException error = null;
        try {
            device.setHardwareRevision(new String(buffer, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            error = new DeviceBLEDataException.InvalidStringFormat(e);
        }

        return error;
    }

    /**
     * Same UTF-8 decoding as the other text fields, stored as the firmware revision.
     */
    private static Throwable updateFirmwareRevision(Device device, byte[] buffer) {
        DeviceBLEDataException error = null;
        try {
            device.setFirmwareRevision(new String(buffer, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            error = new DeviceBLEDataException.InvalidStringFormat(e);
        }

        return error;
    }

    /**
     * Same UTF-8 decoding as the other text fields, stored as the software revision.
     */
    private static Throwable updateSoftwareRevision(Device device, byte[] buffer) {
        DeviceBLEDataException error = null;
        try {
            device.setSoftwareRevision(new String(buffer, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            error = new DeviceBLEDataException.InvalidStringFormat(e);
        }

        return error;
    }

    /**
     * Accepts the value without parsing it and always returns null, so `update` broadcasts a read.
     */
    private static Throwable updateBLESystemID(Device device, byte[] buffer) {
        return null;
    }

    /**
     * Reads six bytes as an unsigned little-endian 48-bit count of microseconds and returns it in
     * seconds. The buffer must hold at least six bytes.
     */
    public static double getTimeLegacy(byte[] buffer) {
        long result = 0;

        // Starts at the last byte so the most significant byte ends up highest after the shifts. A
        // `long` holds all 48 bits without overflow.
        for(int i = 5; i >= 0; i--) {
            result <<= 8;
            result |= (buffer[i] & 0xFF);
        }

        // For example, bytes {0x40, 0x42, 0x0F, 0, 0, 0} give 1,000,000 microseconds, which
        // returns 1.0.
        return result / 1000000.0;
    }

    /**
     * Same six-byte unsigned little-endian decoding as the legacy form, but the raw count is
     * returned unscaled; `getDateFromBuffer` does the tick conversion.
     */
    public static long getTime(byte[] buffer) {
        long result = 0;

        for(int i = 5; i >= 0; i--) {
            result <<= 8;
            result |= (buffer[i] & 0xFF);
        }

        return result;
    }

    /**
     * Inverse of the tick decoding: converts milliseconds into ticks and returns them as six
     * little-endian bytes.
     */
    public static byte[] getTime(long time) {
        // Integer division rounds down, so a round trip can lose a millisecond. For example, 1000
        // ms gives 976 ticks, and decoding gives 976 × 1024 / 1000 = 999 ms.
        long date = ((time * 1000) / 1024);

        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(date);

        byte[] result = buffer.array();

        // In little-endian order the first six bytes are the low 48 bits, so higher bits are
        // dropped. For example, 1024 ms becomes E8 03 00 00 00 00.
        result = Arrays.copyOfRange(result, 0, 6);

        return result;
    }

}
