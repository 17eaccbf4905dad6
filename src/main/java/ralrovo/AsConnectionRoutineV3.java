/*
 * Drains stored sensor records from a V3 Bluetooth LE device after service discovery and passes
 * each record to DataUpdater. readServices queues single reads of the error-state, battery and
 * configuration characteristics, then starts readBufferServices. readBufferServices runs the
 * environmental, impact and activity drains one after another, and runs the whole chain again
 * while the device's failed-last-read flag is set, disconnecting once the retry limit is passed.
 * Each drain uses readBufferData, a callback loop of size read, prepare write, data read and
 * delete write that repeats until the device reports an empty buffer. The state these calls share
 * is kept on Device: one reading flag per buffer kind that blocks a second drain of that kind, the
 * failed-last-read flag, and the initialized flag that is set once time sync and error-state
 * notification both succeed.
 */
package ralrovo;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/**
 * readServices calls the parent's readServices before adding the V3-specific reads, so the
 * parent's work is queued first.
 */
public class AsConnectionRoutineV3 extends AsConnectionRoutine {

    /**
     * Highest retry number that still runs a pass. Passes 0 through 10 run, which is 11 attempts
     * in all. A call with 11 after a failed pass disconnects instead.
     */
    private final static int MAX_RETRY_ATTEMPTS = 10;

    /**
     * Held only while retryReadBufferServices computes the next retry number.
     */
    private Object bufferRetryCountLock = new Object();

    @Override
    public void readServices(final Device device, final int status) {
        Log.BSLog("Reading services for " + device.getSerialNumber());
        super.readServices(device, status);

        if (!device.isInOverTheAirUpdateMode() && device.getBluetoothGatt() != null) {
            List<BluetoothGattService> services = device.getBluetoothGatt().getServices();
            for (BluetoothGattService service : services) {
                String serviceUuid = service.getUuid().toString();
                if (serviceUuid.equals(BLEDefinitions.ASServiceUUIDv3)) {
                    Log.BSLog("[" + device.getSerialNumber() + "] Reading V3 services");

                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        String characteristicsUuid = characteristic.getUuid().toString();
                        // Within the V3 service only the error-state characteristic is read here.
                        // The buffer characteristics of that service are handled by
                        // readBufferData.
                        if (characteristicsUuid.equals(BLEDefinitions.ASErrorStateCharacteristicUUIDv3)) {
                            device.getReadController().readCharacteristic(characteristicsUuid, new Callback() {
                                @Override
                                public void onFailure(Throwable e) {
                                    Log.BSLog("[" + device.getSerialNumber() + "] Error reading error code", e);
                                }
                            });
                        }
                    }
                } else if (serviceUuid.equals(BLEDefinitions.ASBatteryServiceUUID)) {
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        String characteristicsUuid = characteristic.getUuid().toString();
                        if (characteristicsUuid.equals(BLEDefinitions.ASBatteryCharactUUID)) {
                            device.getReadController().readCharacteristic(characteristicsUuid, new Callback() {
                                @Override
                                public void onFailure(Throwable e) {
                                    Log.BSLog("Error reading battery for " + device.getSerialNumber(), e);
                                }
                            });
                        }
                    }

                } else if (serviceUuid.equals(BLEDefinitions.ASServiceUUID)) {
                    // From the main service, the environmental interval, alert interval and alarm
                    // limits are read, along with the accelerometer enable and threshold settings.
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        String characteristicsUuid = characteristic.getUuid().toString();
                        if (characteristicsUuid.equals(BLEDefinitions.ASEnvMeasIntervalCharactUUID)) {
                            device.getReadController().readCharacteristic(characteristicsUuid, new Callback() {
                                @Override
                                public void onFailure(Throwable e) {
                                    Log.BSLog("[" + device.getSerialNumber() + "] Error reading env meas interval", e);
                                }
                            });
                        } else if (characteristicsUuid.equals(BLEDefinitions.ASEnvAlertIntervalCharactUUID)) {
                            device.getReadController().readCharacteristic(characteristicsUuid, new Callback() {
                                @Override
                                public void onFailure(Throwable e) {
                                    Log.BSLog("[" + device.getSerialNumber() + "] Error reading env alert interval", e);
                                }
                            });
                        } else if (characteristicsUuid.equals(BLEDefinitions.ASEnvAlarmLimitsCharactUUID)) {
                            device.getReadController().readCharacteristic(characteristicsUuid, new Callback() {
                                @Override
                                public void onFailure(Throwable e) {
                                    Log.BSLog("[" + device.getSerialNumber() + "] Error reading env alarm limits", e);
                                }
                            });
                        } else if (characteristicsUuid.equals(BLEDefinitions.ASAccEnableCharactUUID)) {
                            device.getReadController().readCharacteristic(characteristicsUuid, new Callback() {
                                @Override
                                public void onFailure(Throwable e) {
                                    Log.BSLog("[" + device.getSerialNumber() + "] Error reading acc enable alarm", e);
                                }
                            });
                        } else if (characteristicsUuid.equals(BLEDefinitions.ASAccThresholdCharactUUID)) {
                            device.getReadController().readCharacteristic(characteristicsUuid, new Callback() {
                                @Override
                                public void onFailure(Throwable e) {
                                    Log.BSLog("[" + device.getSerialNumber() + "] Error reading acc threshold alarm", e);
                                }
                            });
                        }
                    }
                }
            }

            // Called after the loop has queued every characteristic read, without waiting for
            // their results. The drain starts with retry number 0.
            readBufferServices(device, status);
        }
    }

    /**
     * Retry number 0 always runs a pass, because readBufferServices accepts any value below 1
     * whatever the failed flag holds.
     */
    public void readBufferServices(final Device device, final int status) {
        readBufferServices(device, status, 0);
    }
    /**
     * One full pass drains all three buffer kinds, always starting again from environmental, even
     * when only a later kind failed. Trace: pass 0 fails, then pass 1 runs, and so on up to pass
     * 10; if that also fails, the call with 11 disconnects. A pass n that succeeds clears the
     * flag, so the call with n+1 falls into the else branch and ends the loop.
     */
    public void readBufferServices(final Device device, final int status, final int retryOnFailure) {

        // Always read at least once; afterwards only keep going while the last read failed
        if (device.didFailLastBufferRead() || retryOnFailure < 1) {

            // Reached only after a failed pass, since a retry number of 1 or more gets past the
            // outer test only while the failed flag is set.
            if (retryOnFailure > MAX_RETRY_ATTEMPTS) {
                Log.BSLog("[" + device.getSerialNumber() + "] Retry limit reached. Cannot read buffer data. Disconnecting from device. Device error code: " + device.getErrorCode());
                SystemManager.shared().getBLEManager()
                        .disconnectFromDevice(device, "Cannot read data from device. Attempting to reset connection");
                return;
            }

            Log.BSLog("[" + device.getSerialNumber() + "] Reading buffer data retryOnFailure number " + retryOnFailure);
            device.touch();

            if (!device.isInitialized()) {
                Log.BSLog("[" + device.getSerialNumber() + "] Device is not initialized. Initializing device.");
                // Time setup is started without being awaited, so the environmental drain below
                // begins at once. A failed setup leaves the device uninitialized, so the next
                // pass, including a retry, tries the setup again.
                setupTimeReadForDevice(device);
            }

            // The three drains are nested so that each kind starts only after the previous one
            // succeeds. Any failure jumps straight to the retry with the failed flag set.
            readEnvironmentalMeasurements(device, new Callback() {
                @Override
                public void onSuccess() {

                    readImpact(device, new Callback() {
                        @Override
                        public void onSuccess() {

                            readActivity(device, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // Clearing the flag is what lets the next call end the loop
                                    // instead of running another pass.
                                    device.setFailedLastBufferRead(false);
                                    // Success and failure both go through retryReadBufferServices;
                                    // only the flag decides whether another pass runs.
                                    retryReadBufferServices(device, status, retryOnFailure);
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    device.setFailedLastBufferRead(true);
                                    retryReadBufferServices(device, status, retryOnFailure);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            device.setFailedLastBufferRead(true);
                            retryReadBufferServices(device, status, retryOnFailure);
                        }
                    });
                }

                @Override
                public void onFailure(Throwable error) {
                    device.setFailedLastBufferRead(true);
                    retryReadBufferServices(device, status, retryOnFailure);
                }
            });
        } else {
            Log.BSLog("[" + device.getSerialNumber() + "] Done reading buffer data");
        }

    }

    /**
     * Passes the retry number plus one back into readBufferServices, so every completed pass, good
     * or bad, raises the count by exactly one.
     */
    private void retryReadBufferServices(Device device, int status, int retryOnFailure) {
        int retryCount;
        synchronized (bufferRetryCountLock) {
            retryCount = retryOnFailure + 1;
        }
        readBufferServices(device, status, retryCount);
    }

    /**
     * Each drain fills in one of these. All three callers point prepare at the data characteristic
     * and delete at the size characteristic. maxBufferSize keeps its default of 30, while
     * packetLength is overwritten by each caller.
     */
    private class ReadBufferDataSettings {
        public String bufferSizeCharacteristic = "";
        public String bufferDataCharacteristic = "";
        public String bufferPrepareCharacteristic = "";
        public String bufferDeleteCharacteristic = "";
        /**
         * Upper bound on the size sent in the prepare write; a larger reported size is drained
         * over several rounds of the loop.
         */
        public short maxBufferSize = 30;
        public short packetLength = 10;
    }

    public void readEnvironmentalMeasurements(final Device device, final Callback callback) {
        // If a drain of this kind is already running, returns without calling callback, so a chain
        // waiting on it does not continue from this call.
        if (device.isReadingEnvironmentalBuffers()) {
            return;
        }

        // Both completion callbacks below clear this flag, so the drain releases it whether it
        // ends in success or failure.
        device.setReadingEnvironmentalBuffers(true);

        Log.BSLog("[" + device.getSerialNumber() +"] Reading Environmental data for " + device.getSerialNumber());

        final ReadBufferDataSettings settings = new ReadBufferDataSettings();
        settings.bufferSizeCharacteristic = BLEDefinitions.ASEnvironmentalMeasurementBufferSizeCharacteristicUUIDv3;
        settings.bufferDataCharacteristic = BLEDefinitions.ASEnvironmentalMeasurementBufferCharacteristicUUIDv3;
        settings.bufferPrepareCharacteristic = BLEDefinitions.ASEnvironmentalMeasurementBufferCharacteristicUUIDv3;
        settings.bufferDeleteCharacteristic = BLEDefinitions.ASEnvironmentalMeasurementBufferSizeCharacteristicUUIDv3;
        settings.packetLength = 10;

        readBufferData("Environment", device, settings, new Callback() {
                    @Override
                    public void onSuccess(byte[] data) {
                        boolean found = false;
                        // Runs once per round of readBufferData, so one drain can update and
                        // broadcast several times. Example: 25 bytes gives 2 packets from bytes 0
                        // to 19, and bytes 20 to 24 are not passed on. Fewer than 10 bytes gives
                        // no packets.
                        int packets = data.length / settings.packetLength;
                        for (int i = 0; i < packets; i++) {
                            found = true;
                            int start = i * settings.packetLength;
                            int end = start + settings.packetLength;
                            byte[] subData = Arrays.copyOfRange(data, start, end);
                            DataUpdater.updateEnvironmentalData(device, subData);
                        }

                        // Broadcasts only when at least one full 10-byte packet was handed to
                        // DataUpdater in this round.
                        if (found) {
                            BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_ENV_DATA_DETECTED, device.getContainer(), BLEDefinitions.ASSystemIDCharactUUID, null);
                        }
                    }
                }, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The flag is cleared before the caller's callback, so the caller could
                        // start another environmental drain at once.
                        device.setReadingEnvironmentalBuffers(false);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.BSLog("[" + device.getSerialNumber() + "] Error reading Environmental data", error);
                        device.setReadingEnvironmentalBuffers(false);
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                }
        );
    }

    /**
     * Works like readEnvironmentalMeasurements but uses 12-byte packets, and each packet is given
     * to two updaters. It likewise returns without calling callback if an impact drain is already
     * running.
     */
    public void readImpact(final Device device, final Callback callback) {
        if (device.isReadingImpactBuffers()) {
            return;
        }

        device.setReadingImpactBuffers(true);
        Log.BSLog("[" + device.getSerialNumber() +"] Reading Impact data");

        final ReadBufferDataSettings settings = new ReadBufferDataSettings();
        settings.bufferSizeCharacteristic = BLEDefinitions.ASImpactBufferSizeCharacteristicUUIDv3;
        settings.bufferDataCharacteristic = BLEDefinitions.ASImpactBufferCharacteristicUUIDv3;
        settings.bufferPrepareCharacteristic = BLEDefinitions.ASImpactBufferCharacteristicUUIDv3;
        settings.bufferDeleteCharacteristic = BLEDefinitions.ASImpactBufferSizeCharacteristicUUIDv3;
        settings.packetLength = 12;

        readBufferData("Impact", device, settings, new Callback() {
            @Override
            public void onSuccess(byte[] data) {
                boolean found = false;
                // Example: 30 bytes gives 2 packets from bytes 0 to 23, and the 6 bytes left over
                // are not used.
                int packets = data.length / settings.packetLength;
                for (int i = 0; i < packets; i++) {
                    found = true;
                    int start = i * settings.packetLength;
                    int end = start + settings.packetLength;
                    byte[] subData = Arrays.copyOfRange(data, start, end);
                    DataUpdater.updateAccelerometerData(device, subData);

                    // Also record moving activity from the impact data
                    DataUpdater.updateMovingActivityData(device, subData);
                }

                if (found) {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_IMPACT_DETECTED, device.getContainer(), BLEDefinitions.ASSystemIDCharactUUID, null);
                }
            }
        }, new Callback() {
                    @Override
                    public void onSuccess() {
                        device.setReadingImpactBuffers(false);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // The device's error code is logged with the failure, then the reading
                        // flag is cleared and the error is passed to the caller.
                        Log.BSLog("[" + device.getSerialNumber() +"] Error reading Impact data. Device error code: " + device.getErrorCode(), error);
                        device.setReadingImpactBuffers(false);
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                }
        );

    }

    /**
     * Last drain in the chain, using 8-byte packets. It returns without calling callback if an
     * activity drain is already running.
     */
    private void readActivity(final Device device, final Callback callback) {
        if (device.isReadingActivityBuffers()) {
            return;
        }

        device.setReadingActivityBuffers(true);

        Log.BSLog("[" + device.getSerialNumber() +"] Reading Activity data ");

        final ReadBufferDataSettings settings = new ReadBufferDataSettings();
        settings.bufferSizeCharacteristic = BLEDefinitions.ASActivityBufferSizeCharacteristicUUIDv3;
        settings.bufferDataCharacteristic = BLEDefinitions.ASActivityBufferCharacteristicUUIDv3;
        settings.bufferPrepareCharacteristic = BLEDefinitions.ASActivityBufferCharacteristicUUIDv3;
        settings.bufferDeleteCharacteristic = BLEDefinitions.ASActivityBufferSizeCharacteristicUUIDv3;
        settings.packetLength = 8;

        readBufferData("Activity", device, settings, new Callback() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // Logged on every data read, even one shorter than a packet that yields no
                        // records.
                        Log.BSLog("[" + device.getSerialNumber() +"] Found Activity data");

                        boolean found = false;
                        // Example: 20 bytes gives 2 packets from bytes 0 to 15, and the last 4
                        // bytes are not used.
                        int packets = data.length / settings.packetLength;
                        for (int i = 0; i < packets; i++) {
                            found = true;
                            int start = i * settings.packetLength;
                            int end = start + settings.packetLength;
                            byte[] subData = Arrays.copyOfRange(data, start, end);
                            DataUpdater.updateAccelerometerActivityData(device, subData);
                        }

                        if (found) {
                            BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_ACTIVITY_DETECTED, device.getContainer(), BLEDefinitions.ASSystemIDCharactUUID, null);
                        }
                    }
                }, new Callback() {
                    @Override
                    public void onSuccess() {
                        device.setReadingActivityBuffers(false);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.BSLog("[" + device.getSerialNumber() +"] Error reading Activity data. Device error code: " + device.getErrorCode(), error);
                        device.setReadingActivityBuffers(false);
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                }
        );
    }

    /**
     * Loop: read the size, and if it is non-zero, write the capped size to the prepare
     * characteristic. Next read the data characteristic, hand the bytes to readDataCallback, then
     * write a delete count and start over from the size read. completeCallback is called once,
     * either with success when the size reads empty or zero, or with the first failure from any
     * step.
     */
    private void readBufferData(final String label, final Device device, final ReadBufferDataSettings settings,final Callback readDataCallback, final Callback completeCallback) {
        final short maxSize = settings.maxBufferSize;
        final short packetLength = settings.packetLength;

        device.getReadController().readCharacteristic(settings.bufferSizeCharacteristic, new Callback() {
            @Override
            public void onSuccess(byte[] data) {
                // A null or empty size reply counts as an empty buffer and ends the drain with
                // success.
                if (data == null || data.length == 0) {
                    completeCallback.onSuccess();
                    return;
                }

                // The first two bytes are read as a little-endian signed short. Example: bytes 45
                // and 0 give 45, which is then capped to 30.
                ByteBuffer buffer = ByteBuffer.wrap(data);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                short bufferSize = buffer.getShort();
                short size = bufferSize;
                if (size > maxSize) {
                    size = maxSize;
                }

                Log.BSLog("[" + device.getSerialNumber() +"] Found " + label + " buffer with size " + bufferSize + " reading buffer size " + size);

                // The normal exit: the device reports nothing left to read.
                if (size == 0) {
                    completeCallback.onSuccess();
                    return;
                }

                // The data characteristic is read only after the prepare write succeeds.
                device.getWriteController().prepareBufferToReadLength(settings.bufferPrepareCharacteristic, size, new Callback() {
                    @Override
                    public void onSuccess() {
                        device.getReadController().readCharacteristic(settings.bufferDataCharacteristic, new Callback() {
                            @Override
                            public void onSuccess(byte[] data) {
                                // The records are handed on before the delete is requested, so if
                                // the delete then fails, that data has already been processed.
                                readDataCallback.onSuccess(data);

                                // The delete count is in whole packets. Example with 10-byte
                                // packets: 30 bytes gives 3, and 25 bytes gives 2. A reply of 7
                                // bytes gives 0, which the check below raises to 1, so a short
                                // read still asks for a deletion.
                                short deleteLength = (short)(data.length / packetLength);
                                if (data.length < settings.packetLength) {
                                    deleteLength = 1;
                                }

                                Log.BSLog("[" + device.getSerialNumber() + "] Deleting " + label + " buffer with size " + data.length + " requesting delete of size " + deleteLength);
                                // The delete count is written to the size characteristic, per the
                                // settings each caller builds.
                                device.getWriteController().deleteBuffer(settings.bufferDeleteCharacteristic, deleteLength, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // Keep reading until the device reports an empty buffer
                                        readBufferData(label, device, settings, readDataCallback, completeCallback);
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        // A failed delete ends the drain. The caller's completion
                                        // callback then clears that kind's reading flag, and the
                                        // chain marks the pass as failed.
                                        Log.BSLog("[" + device.getSerialNumber() +"] Error: failed to delete data from device. Device error code: " + device.getErrorCode(), error);
                                        completeCallback.onFailure(error);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                // A failed data read ends the drain the same way, without
                                // attempting a delete.
                                Log.BSLog("[" + device.getSerialNumber() +"] Error reading " + label + " characteristic. Device error code: " + device.getErrorCode(), error);
                                completeCallback.onFailure(error);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // If the prepare write fails, the drain ends before any data is read.
                        Log.BSLog("[" + device.getSerialNumber() +"] Error preparing " + label + " buffer. Device error code: " + device.getErrorCode(), error);
                        completeCallback.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                Log.BSLog("[" + device.getSerialNumber() +"] Error reading " + label + " buffer. Device error code: " + device.getErrorCode(), error);
                // A failed size read ends the drain like the other failures: completeCallback
                // clears this buffer's reading flag, and the outer loop retries.
                device.setReadingBuffers(false);
                device.setFailedLastBufferRead(true);
                completeCallback.onFailure(error);
            }
        });
    }

    /**
     * Sets the device time from the current clock, then turns on error-state notifications, and
     * marks the device initialized only after both succeed. Nothing is reported back to the
     * caller, and a failure at either step is only logged.
     */
    private void setupTimeReadForDevice(final Device device) {

        if (device.isInitialized()) {
            return;
        }

        // The time value comes from DataUpdater.getTime applied to the current epoch milliseconds.
        device.getWriteController().writeTimeSync(DataUpdater.getTime(System.currentTimeMillis()), new Callback() {
            @Override
            public void onSuccess() {
                // Notifications are enabled only after the time sync write succeeds.
                device.getNotifyController().setErrorStateNotify(true, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.BSLog("[" + device.getSerialNumber() + "] Registered to Error state notification");
                        // Once this flag is set, readBufferServices and this method both skip the
                        // setup on later passes.
                        device.setInitialized(true);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        //Fail to set up for buffer reads
                        Log.BSLog("[" + device.getSerialNumber() +"] Failed to set Error state notification", error);
                    }
                });
            }

            // Failure leaves the device uninitialized, so the next buffer pass calls this method
            // again.
            @Override
            public void onFailure(Throwable error) {
                //Fail to set up for buffer reads
                Log.BSLog("[" + device.getSerialNumber() +"] Failed to set time sync", error);
            }
        });
    }
}
