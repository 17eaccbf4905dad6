/*
 * Handles GATT callbacks for a Device connected in over-the-air update mode, as a BLEHandler
 * subclass. A successful connect leads to an RSSI read and service discovery with one delayed
 * retry, and completed discovery broadcasts the connection and resumes a pending sensor upgrade.
 * Read, write and descriptor-write results are turned into an error or null and passed to the
 * shared BLE queue's dequeueCommand, which is how queued commands such as NotifyController's
 * subscriptions complete. Most callbacks first touch the device and stop early when it has no
 * container, turning auto-connect off.
 */
package ralrovo;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import ralrovo.exception.DeviceNotReadyForUpgradeException;
import ralrovo.exception.DeviceNotifyException;
import ralrovo.exception.DeviceReadException;
import ralrovo.exception.DeviceWriteException;

public class OTAUBLEHandler extends BLEHandler {

    @Override
    void onConnect(final Device device, int status) {
        // Status 133 is handled by retrying connect() on the main thread if a GATT client still
        // exists. The client is checked again under the device lock because it may be cleared
        // before the posted runnable runs.
        if (status == 133) {
            if (device.getBluetoothGatt() != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (device) {
                            if (device.getBluetoothGatt() != null) {
                                device.getBluetoothGatt().connect();
                            }
                        }
                    }
                });
            }
        } else if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.BSLog("Connected to " + device.getSerialNumber() + " in OTAU Mode");

            device.touch();

            // A device without a container is treated as unlinked: auto-connect is turned off and
            // the callback stops before any discovery.
            if (device.getContainer() == null) {
                Log.BSLog("Error: Device " + device.getSerialNumber() + " is unlinked but connected.  Disconnecting now");
                device.setAutoConnect(false);
                return;
            }
            if (device.getBluetoothGatt() == null) {
                return;
            }
            // The RSSI result arrives later in onReadRSSI.
            device.getBluetoothGatt().readRemoteRssi();

            ThreadServices threadServices = new ThreadServices();
            // execute starts service discovery; onDelayExpired, after the 1000 ms delay, starts
            // discovery once more only if the GATT still reports no services.
            threadServices.executeBeforeDelay(1000L, new ThreadServicesCallback() {
                @Override
                public void execute() {
                    Log.BSLog("Discovering services for " + device.getSerialNumber());
                    device.getBluetoothGatt().discoverServices();
                }

                @Override
                public void onDelayExpired() {
                    if (device.getBluetoothGatt().getServices() == null || device.getBluetoothGatt().getServices().size() == 0) {
                        Log.BSLog("Discovering services again for " + device.getSerialNumber());
                        device.getBluetoothGatt().discoverServices();
                    }
                }
            });
        } else {
            Log.BSLog("Failed connecting to " + device.getSerialNumber() + " (" + status + ")");
        }
    }

    @Override
    void onDisconnect(Device device, int status) {
        Log.BSLog("Disconnected from " + device.getSerialNumber());

        // Listeners are told about the disconnect before the BLE manager tears the connection
        // down.
        BroadcastManager.sendBroadcast(BroadcastActions.DEVICE_DISCONNECTED_ACTION, device, null);

        SystemManager.shared().getBLEManager().disconnectFromDevice(device, "OTAUBLEHandler onDisconnect called");
    }

    @Override
    void onServicesDiscovered(Device device, int status) {
        Log.BSLog("Service discovered for " + device.getSerialNumber() + " in OTAU mode ");

        if (status == BluetoothGatt.GATT_SUCCESS) {
            device.touch();
        }

        if (device.getContainer() == null) {
            Log.BSLog("Error: Device " + device.getSerialNumber() + " is unlinked but connected.  Disconnecting now");
            device.setAutoConnect(false);
            return;
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.BSLog("Failed discovering services of " + device.getSerialNumber());
        } else {
            // A successful discovery that returns no services is treated as a broken connection,
            // and the device is disconnected.
            if (device.getBluetoothGatt().getServices().size() == 0) {
                Log.BSLog("Error: No services found on " + device.getSerialNumber());
                SystemManager.shared().getBLEManager().disconnectFromDevice(device, "No services found on device");
                return;
            }

            BroadcastManager.sendBroadcast(BroadcastActions.DEVICE_CONNECTED_ACTION, device, null);
            // An upgrade that is waiting for the device to boot into OTAU or application mode is
            // resumed here with the client callback saved in its upgrade options.
            if (device.getSensorUpgradeOptions().getCurrentSensorUpgradeState() == SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_BOOTING_INTO_OTAU_MODE || device.getSensorUpgradeOptions().getCurrentSensorUpgradeState() == SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_BOOTING_INTO_APPLICATION_MODE) {
                try {
                    device.beginSensorUpgrade(device.getSensorUpgradeOptions().getClientCallback());
                } catch (DeviceNotReadyForUpgradeException e) {
                }
            }
        }
    }

    @Override
    void onCharacteristicRead(Device device, BluetoothGattCharacteristic characteristic, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            device.touch();
        }

        if (device.getContainer() == null) {
            Log.BSLog("Error: Device " + device.getSerialNumber() + " is unlinked but connected.  Disconnecting now");
            device.setAutoConnect(false);
            return;
        }

        Throwable error = null;
        // Status 137 is accepted along with GATT_SUCCESS. In update mode the value goes to the
        // device's own read handler with no error; otherwise DataUpdater parses it and returns an
        // error or null.
        if (status != BluetoothGatt.GATT_SUCCESS && status != 137) {
            Log.BSLog("Failed reading characteristic " + characteristic.getUuid().toString() + " of " + device.getSerialNumber());
            error = new DeviceReadException.CharacteristicReadFail(null);
        } else if (device.isInOverTheAirUpdateMode()) {
            device.onCharacteristicRead(characteristic, status);
        } else {
            error = DataUpdater.update(device, characteristic);
            if (error != null) {
                Log.BSLog("Invalid data read from " + device.getSerialNumber() + " (" + characteristic.getUuid().toString() + ")");
            }
        }

        // Every path past the container check dequeues, passing null on success, so the queue can
        // complete the current command.
        SystemManager.shared().getBLEQueue().dequeueCommand(error);
    }

    @Override
    void onCharacteristicWrite(Device device, BluetoothGattCharacteristic characteristic, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            device.touch();
        }

        if (device.getContainer() == null) {
            Log.BSLog("Error: Device " + device.getSerialNumber() + " is unlinked but connected.  Disconnecting now");
            device.setAutoConnect(false);
            return;
        }

        DeviceWriteException.Unknown error = null;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // Any non-success write status becomes DeviceWriteException.Unknown with no cause.
            error = new DeviceWriteException.Unknown(null);
        }

        SystemManager.shared().getBLEQueue().dequeueCommand(error);
    }

    @Override
    void onCharacteristicChanged(Device device, BluetoothGattCharacteristic characteristic) {
        device.touch();

        if (device.getContainer() == null) {
            Log.BSLog("Error: Device " + device.getSerialNumber() + " is unlinked but connected.  Disconnecting now");
            device.setAutoConnect(false);
            return;
        }

        // Changes are not replies to queued commands, so nothing is dequeued here. Exceptions from
        // DataUpdater are caught so that a malformed value is only logged.
        Throwable error = null;
        try {
            error = DataUpdater.update(device, characteristic);
        } catch (Exception e) {
            error = e;
        }

        if (error != null) {
            Log.BSLog("Invalid data read from " + device.getSerialNumber() + " (" + characteristic.getUuid().toString() + ")");
        }
    }

    @Override
    void onDescriptorRead(Device device, BluetoothGattDescriptor descriptor, int status) {
        // Descriptor reads are only logged; no queue command is completed here.
        Log.BSLog(descriptor.getCharacteristic().getUuid().toString());
    }

    @Override
    void onDescriptorWrite(Device device, BluetoothGattDescriptor descriptor, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            device.touch();
        }

        if (device.getContainer() == null) {
            Log.BSLog("Error: Device " + device.getSerialNumber() + " is unlinked but connected.  Disconnecting now");
            device.setAutoConnect(false);
            return;
        }

        DeviceNotifyException.Unknown error = null;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // A failed descriptor write, such as a NotifyController subscription, completes the
            // queued command with DeviceNotifyException.Unknown.
            error = new DeviceNotifyException.Unknown(null);
        }

        SystemManager.shared().getBLEQueue().dequeueCommand(error);
    }

    @Override
    void onReadRSSI(Device device, int rssi, int status) {
        // RSSI is stored and broadcast only on success; a failed read changes nothing.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            device.touch();

            device.setRSSI(rssi);

            BroadcastManager.sendBroadcast(BroadcastActions.DEVICE_RSSI_UPDATED_ACTION, device, null);
        }
    }
}
