/*
 * Handles GATT callbacks for a Device and drives the connection setup. A successful connect
 * requests an RSSI read and service discovery. Discovery then reads the software revision,
 * retrying through ThreadServices, and installs a version-specific connection routine before
 * broadcasting that the device is connected. Read, write and descriptor-write results each finish
 * the pending command in the shared BLE queue through dequeueCommand, passing an exception or
 * null. Notifications are decoded by DataUpdater without touching the queue. Most callbacks first
 * check that the device still has a container, and otherwise only turn off its auto-connect.
 */
package ralrovo;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import ralrovo.exception.DeviceNotifyException;
import ralrovo.exception.DeviceReadException;
import ralrovo.exception.DeviceWriteException;

import java.util.Date;

class DefaultBLEHandler extends BLEHandler {
    private static int retryCount = 0;
    @Override
    void onConnect(final Device device, int status) {
        // status 133 is ignored here
        if (status != 133) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.BSLog("Connected to " + device.getSerialNumber());
                device.touch();
                if (device.getContainer() == null) {
                    Log.BSLog("Error: Device " + device.getSerialNumber() + " is unlinked but connected.  Disconnecting now");
                    device.setAutoConnect(false);
                } else if(device.getBluetoothGatt() != null ) {
                    // The RSSI request and the discovery request are sent back to back; their
                    // results are handled by onReadRSSI and onServicesDiscovered.
                    device.getBluetoothGatt().readRemoteRssi();
                    Log.BSLog("Discovering services for " + device.getSerialNumber());
                    device.getBluetoothGatt().discoverServices();
                }
            } else {
                Log.BSLog("Failed connecting to " + device.getSerialNumber() + " (" + status + ")");
                // A failed connect is broadcast and, if auto-connect is still on, immediately
                // retried through BLEManager.
                BroadcastManager.sendBroadcast(BroadcastActions.DEVICE_CONNECT_FAILED_ACTION, device, null);
                if (device.getAutoConnect()) {
                    SystemManager.shared().getBLEManager().connectToDevice(device);
                }
            }
        }
    }

    @Override
    void onDisconnect(final Device device, int status) {
        Log.BSLog("Disconnected from " + device.getSerialNumber());
        // Statuses 133 and 128 only log; any other status asks BLEManager to disconnect, passing a
        // reason string.
        if (status != 133) {
            if(status != 128)
            {
                SystemManager.shared().getBLEManager().disconnectFromDevice(device, "DefaultBLEHandler onDisconnect called");
            }
        }
    }

    @Override
    synchronized void onServicesDiscovered(final Device device, final int status) {
        Log.BSLog("Service discovered for "+device.getSerialNumber()+" on "+new Date().toString());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            device.touch();
        }
        if (device.getContainer() == null) {
            Log.BSLog("Error: Device "+device.getSerialNumber()+" is unlinked but connected.  Disconnecting now");
            device.setAutoConnect(false);
        } else {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // An empty service list after a successful discovery ends the connection.
                if(device.getBluetoothGatt().getServices().size() == 0){
                    SystemManager.shared().getBLEManager().disconnectFromDevice(device, "No services found on device");
                }
                else {
                    // ThreadServices is given 5 as the retry limit. Each attempt reads the
                    // software revision, and onFailure either reports false for another attempt
                    // or, once retryLimitReached is true, disconnects.
                    new ThreadServices().retryOnFailure(5, new ThreadServicesCallback() {
                        @Override
                        public void execute(final ThreadServicesCallbackRetryResult retryResult) {
                            device.getReadController().readCharacteristic(BLEDefinitions.ASSoftwareRevCharactUUID, new Callback() {
                                @Override
                                public void onSuccess() {
                                        retryResult.executeComplete(true);
                                    synchronized (device) {
                                        // Locking the device and checking for an existing routine
                                        // means a repeated success installs at most one routine
                                        // per device. The routine is stored before readServices
                                        // starts.
                                        if (device.getConnectionRoutine() == null) {
                                            if (device.isVersion3()) {
                                                AsConnectionRoutineV3 connection = new AsConnectionRoutineV3();
                                                device.setConnectionRoutine(connection);
                                                connection.readServices(device, status);
                                            } else if (device.isVersion1()) {
                                                AsConnectionRoutineV1 connection = new AsConnectionRoutineV1();
                                                device.setConnectionRoutine(connection);
                                                connection.readServices(device, status);
                                            } else {
                                                // An unsupported version only logs: no routine is
                                                // installed, but the connected broadcast below is
                                                // still sent.
                                                Log.BSLog("Error: software version "+device.getSoftwareRevision()+" on device " + device.getSerialNumber() + " is not supported");
                                            }
                                        }

                                    }
                                    BroadcastManager.sendBroadcast(BroadcastActions.DEVICE_CONNECTED_ACTION, device, null);
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    if (retryResult.retryLimitReached()) {
                                        Log.BSLog("Error reading software rev for " + device.getSerialNumber());
                                        SystemManager.shared().getBLEManager().disconnectFromDevice(device, "Could not read version");
                                    } else {
                                        retryResult.executeComplete(false);
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                Log.BSLog("Failed discovering services of "+device.getSerialNumber());
            }

        }
    }

    @Override
    void onCharacteristicRead(Device device, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            device.touch();
        }
        if(device.getContainer() == null) {
            Log.BSLog("Error: Device "+device.getSerialNumber()+" is unlinked but connected.  Disconnecting now");
            device.setAutoConnect(false);
        } else {
            Throwable error = null;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.BSLog("Failed reading characteristic " + characteristic.getUuid().toString() + " of "+device.getSerialNumber());
                error = new DeviceReadException.CharacteristicReadFail(null);
            } else if (device.isInOverTheAirUpdateMode()) {
                device.onCharacteristicRead(characteristic, status);
            } else if((error = DataUpdater.update(device, characteristic)) != null) {
                Log.BSLog("Invalid data read from " + device.getSerialNumber() + " ("+characteristic.getUuid().toString()+")");
            }
            // Exactly one dequeueCommand runs per read result, carrying the read failure, the
            // decoding error or null.
            SystemManager.shared().getBLEQueue().dequeueCommand(error);
        }
    }

    @Override
    void onCharacteristicWrite(Device device, BluetoothGattCharacteristic characteristic, int status) {
        if(status == BluetoothGatt.GATT_SUCCESS) {
            device.touch();
        }
        if(device.getContainer() == null) {
            Log.BSLog("Error: Device "+device.getSerialNumber()+" is unlinked but connected.  Disconnecting now");
            device.setAutoConnect(false);
        } else {
            Exception error = null;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                error = new DeviceWriteException.Unknown(null);
            }
            SystemManager.shared().getBLEQueue().dequeueCommand(error);
        }
    }

    @Override
    void onCharacteristicChanged(Device device, BluetoothGattCharacteristic characteristic) {
        // No status is given here, so touch runs for every notification, and unlike the read and
        // write callbacks nothing is dequeued.
        device.touch();
        if(device.getContainer() == null) {
            Log.BSLog("Error: Device "+device.getSerialNumber()+" is unlinked but connected.  Disconnecting now");
            device.setAutoConnect(false);
        } else {
            Throwable error = null;
            // Exceptions thrown while decoding are caught and treated like a returned error:
            // logged, not rethrown.
            try {
                error = DataUpdater.update(device, characteristic);
            } catch (Exception e) {
                error = e;
            }
            if(error != null) {
                Log.BSLog("Invalid data read from " + device.getSerialNumber() + " ("+characteristic.getUuid().toString()+")");
            }
        }

    }

    @Override
    void onDescriptorRead(Device device, BluetoothGattDescriptor descriptor, int status) {
        // Descriptor reads are only logged by their characteristic's UUID; the queue is not
        // advanced.
        Log.BSLog(descriptor.getCharacteristic().getUuid().toString());
    }

    @Override
    void onDescriptorWrite(Device device, BluetoothGattDescriptor descriptor, int status) {
        if(status == BluetoothGatt.GATT_SUCCESS) {
            device.touch();
        }
        if(device.getContainer() == null) {
            Log.BSLog("Error: Device "+device.getSerialNumber()+" is unlinked but connected.  Disconnecting now");
            device.setAutoConnect(false);
        } else {
            Exception error = null;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A failed descriptor write is reported as DeviceNotifyException.Unknown, while a
                // failed characteristic write uses DeviceWriteException.Unknown.
                error = new DeviceNotifyException.Unknown(null);
            }
            SystemManager.shared().getBLEQueue().dequeueCommand(error);
        }
    }

    @Override
    void onReadRSSI(Device device, int rssi, int status) {
        if(status == BluetoothGatt.GATT_SUCCESS) {
            // A failed RSSI read changes nothing and sends no broadcast.
            device.touch();
            device.setRSSI(rssi);
            BroadcastManager.sendBroadcast(BroadcastActions.DEVICE_RSSI_UPDATED_ACTION, device, null);
        }
    }
}
