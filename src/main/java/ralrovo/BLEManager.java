/*
 * Drives Bluetooth LE discovery and connections: scan results are matched to known devices or
 * registered as new ones, throttled per serial number, and either handed to the over-the-air
 * upgrade path or connected in default mode. Most GATT callbacks are mapped back to their Device
 * and passed to one of three handlers, chosen by the device's connection mode at callback time.
 * Opening, disconnecting and closing gatts is posted to the main looper and, for connect and
 * disconnect, synchronized on the Device. Two self-rescheduling runnables on mScanHandler restart
 * the scan every 15 s and reconnect or drop linked devices every 20 s. A broadcast receiver stops
 * or restarts all of this when the adapter turns off or on, and resumes upgrades when bonding
 * changes.
 */
package ralrovo;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelUuid;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Holds the adapter, the scanner and the three connection-mode handlers. Constructing it needs
 * SystemManager's config context to be available, because the constructor reads it at once.
 */
@TargetApi(21)
class BLEManager {
    private static int BLE_CONNECT_RETRY_COUNT = 10;
    /**
     * In milliseconds: 20 * 1000 gives the 20 s gap between keep-alive passes.
     */
    private static int KEEP_ALIVE_INTERVAL = 20 * 1000;
    // Minimum time between two processings of the same device's advertisement
    private static int BLE_PROCESS_DEVICE_INTERVAL_IN_SEC = 5;
    /**
     * Keep-alive does not reconnect a disconnected device whose last advertisement was logged less
     * than this many seconds ago.
     */
    private static int BLE_SEEN_DEVICE_INTERVAL_IN_SEC = 20;
    /**
     * Maps a device serial number to the time it was first processed in the current window. It is
     * created lazily on first use in processedDeviceRecently.
     */
    HashMap<String, java.util.Date> processedDevices;
    /**
     * Read and written only through isScanning and setScanning, which lock on this instance.
     */
    private boolean isScanning = false;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private RealtimeMode mRealtimeMode;
    private DefaultBLEHandler mDefaultBLEHandler;
    private OTAUBLEHandler mOTAUBLEHandler;
    private RegistrationModeHandler mRegistrationModeHandler;
    private HashMap<String, Integer> connectionRetryManager;
    /**
     * Pre-21 scan callback. It only logs the device, RSSI and raw advertisement as hex; unlike
     * mScanCallback it neither registers nor connects devices.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
            Log.BSLog("Device " + bluetoothDevice.toString() + " RSSI " + rssi);
            Log.BSLog("Advertisement Data:" + bytesToHex(bytes));
        }
    };
    /**
     * A no-argument Handler binds to the looper of the thread that constructs this object. Both
     * the aggressive-scan and keep-alive runnables are posted here.
     */
    private Handler mScanHandler = new Handler();
    /**
     * Checked at the top of each aggressive-scan run, so a run that was already dispatched does
     * not reschedule itself after stopAggressiveScanning.
     */
    private boolean stopScanning = false;
    // Restarts the scan every 15 seconds until scanning is stopped
    private Runnable aggressiveScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (!stopScanning) {
                startScan();
                // Rescheduled only after startScan, so the chain continues for as long as
                // stopScanning stays false.
                mScanHandler.postDelayed(aggressiveScanRunnable, 15000);
            }
        }
    };
    private Handler mKeepAliveHandler = new Handler();
    /**
     * Starts true so the first startKeepAlive passes its guard. While false, a keep-alive chain is
     * running.
     */
    private boolean stopKeepAlive = true;
    /**
     * Set by resetBluetoothAdapter and cleared by the receiver once it has re-enabled the adapter
     * after the off event.
     */
    private boolean restartingBluetoothAdapter = false;
    /**
     * Shared by every gatt opened through connectGatt. Each callback looks up the owning Device by
     * gatt identity and closes any gatt that no known device holds.
     */
    private final BluetoothGattCallback mBluetoothGatt = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.BSLog("onConnectionStateChange status: " + getGattStatusString(status) + " new state: " + newState, true);

            // Status 133 is handled as a disconnect, whatever newState is: the gatt is closed and
            // the handler is told.
            try {
                if (newState == BluetoothProfile.STATE_CONNECTED && status != 133) {
                    // Connected, but with a non-success status.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        // Error case
                        Device device = getDeviceFromBluetoothGatt(gatt);

                        if (device != null) {
                            // A device in over-the-air update mode is left alone on this error
                            // path: it is neither refreshed nor disconnected.
                            if (!device.isInOverTheAirUpdateMode()) {
                                refreshDeviceCache(device.getBluetoothGatt());
                                disconnectFromDevice(device, "onConnectionStateChange called but Gatt in unknown state. status: " + status);
                                closeGatt(gatt);

                                if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                                    device.setAutoConnectWithoutConnecting(true);
                                }
                            }
                        } else {
                            Log.BSLog("onConnectionStateChange called with error. Closing Gatt.", true);
                            closeGatt(gatt);
                        }
                    } else {
                        // Success case
                        Device device = getDeviceFromBluetoothGatt(gatt);

                        // A successful connection for a gatt no device owns is closed rather than
                        // kept.
                        if (device == null) {
                            Log.BSLog("Connected to unknown gatt: " + gatt.toString(), true);
                            closeGatt(gatt);
                        } else {
                            getHandlerForDevice(device).onConnect(device, status);
                        }
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status == 133) {
                    Device device = getDeviceFromBluetoothGatt(gatt);

                    // The service cache is refreshed before close() so the call still runs against
                    // an open gatt.
                    refreshDeviceCache(gatt);

                    // Closed here on the callback thread, unlike closeGatt, which posts the close
                    // to the main looper.
                    gatt.close();

                    if (device == null) {
                        Log.BSLog("Disconnected from unknown gatt: " + gatt.toString(), true);
                    } else {
                        // Clearing the gatt, routine, BluetoothDevice and initialized flag lets
                        // the next connectToDevice re-resolve the device from its MAC address and
                        // open a new gatt, since it only calls connectGatt when getBluetoothGatt
                        // is null.
                        device.setBluetoothGatt(null);
                        device.setConnectionRoutine(null);
                        device.setBluetoothDevice(null);
                        device.setInitialized(false);

                        // Listeners are told of the disconnect before the mode handler gets its
                        // onDisconnect callback.
                        BroadcastManager.sendBroadcast(BroadcastActions.DEVICE_DISCONNECTED_ACTION, device, null);

                        // Now send callback
                        getHandlerForDevice(device).onDisconnect(device, status);
                    }
                }
            } catch (Exception exc) {
                // Any exception from the branches above, including one thrown inside a handler, is
                // logged here and does not leave the Bluetooth callback.
                Log.BSLog("Error in onConnection", exc, true);
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The same lookup pattern is used by the read, write, changed, descriptor and RSSI
            // callbacks below: a known device goes to its mode handler, and an unknown gatt is
            // closed.
            Device device = getDeviceFromBluetoothGatt(gatt);

            if (device == null) {
                Log.BSLog("Discovered services of unknown gatt: " + gatt.toString(), true);
                closeGatt(gatt);
            } else {
                getHandlerForDevice(device).onServicesDiscovered(device, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Device device = getDeviceFromBluetoothGatt(gatt);

            if (device == null) {
                Log.BSLog("Read characteristic of unknown gatt: " + gatt.toString());
                closeGatt(gatt);
            } else {
                getHandlerForDevice(device).onCharacteristicRead(device, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Device device = getDeviceFromBluetoothGatt(gatt);

            if (device == null) {
                Log.BSLog("Wrote to unknown gatt: " + gatt.toString(), true);
                closeGatt(gatt);
            } else {
                getHandlerForDevice(device).onCharacteristicWrite(device, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Device device = getDeviceFromBluetoothGatt(gatt);

            if (device == null) {
                Log.BSLog("Characteristic changed for unknown gatt: " + gatt.toString(), true);
                closeGatt(gatt);
            } else {
                getHandlerForDevice(device).onCharacteristicChanged(device, characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Device device = getDeviceFromBluetoothGatt(gatt);
            if (device == null) {
                Log.BSLog("Descriptor read for unknown gatt: " + gatt.toString(), true);
                closeGatt(gatt);
            } else {
                getHandlerForDevice(device).onDescriptorRead(device, descriptor, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Device device = getDeviceFromBluetoothGatt(gatt);

            if (device == null) {
                Log.BSLog("Descriptor wrote for unknown gatt: " + gatt.toString(), true);
                closeGatt(gatt);
            } else {
                getHandlerForDevice(device).onDescriptorWrite(device, descriptor, status);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            // Only logged; this event is not forwarded to any handler.
            Log.BSLog("onReliableWriteCompleted: " + gatt.toString());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Device device = getDeviceFromBluetoothGatt(gatt);
            if (device == null) {
                Log.BSLog("Read RSSI of unknown gatt: " + gatt.toString());
                closeGatt(gatt);
            } else {
                getHandlerForDevice(device).onReadRSSI(device, rssi, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The new MTU is only logged and is not stored or forwarded.
            Log.BSLog("onMtuChanged: " + gatt.toString());
        }
    };
    /**
     * Scan pipeline for API 21 and up: register or update the device, require a container link,
     * throttle per serial number, divert OTA devices, and otherwise connect in default mode.
     */
    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Results that arrive while the adapter is off or missing are dropped.
            if (mBluetoothAdapter == null || mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                return;
            }

            // Returns null for a non-OTA advertisement that fails the service or type check. An
            // OTA advertisement from an unknown device also gives null.
            Device device = addOrUpdateDeviceList(result);

            // Only devices linked to a container go on to connect. Unlinked compatible devices are
            // still registered and updated by the call above.
            if (device == null || device.getContainer() == null) {
                return;
            }

            // Within the 5 s window the device is neither diverted nor reconnected.
            if (processedDeviceRecently(device)) {
                return;
            }

            // OTA devices are reconnected by handleOTAUDevice in OTAU mode, so the default-mode
            // connect below must not also run.
            if (handleOTAUDevice(device, result)) {
                return;
            }

            // The BluetoothDevice from this result replaces the stored one before connecting.
            device.setBluetoothDevice(result.getDevice());
            connectToDevice(device, Device.ConnectionMode.CONNECTION_MODE_DEFAULT);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Batched results are only logged and are not passed through the pipeline in
            // onScanResult.
            Log.BSLog("Batch Scan Results: " + results.toString());
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            // Any other error code, such as SCAN_FAILED_ALREADY_STARTED, is not logged.
            if (errorCode == SCAN_FAILED_INTERNAL_ERROR) {
                Log.BSLog("Scan Failed! Error Code: SCAN_FAILED_INTERNAL_ERROR");
            } else if (errorCode == SCAN_FAILED_FEATURE_UNSUPPORTED) {
                Log.BSLog("Scan Failed! Error Code: SCAN_FAILED_FEATURE_UNSUPPORTED");
            } else if (errorCode == SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES) {
                Log.BSLog("Scan Failed! Error Code: SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES");
            }
        }
    };

    /**
     * mReceiver is a field initializer, so it is already set when this body registers it for
     * adapter-state and bond-state actions.
     */
    BLEManager() {

        Context context = SystemManager.shared().getConfig().getContext();
        mBluetoothManager = (BluetoothManager) SystemManager.shared().getConfig().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        context.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // Use the LE scanner on Android API level 21 and up and the legacy scan for previous Android OS versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Fetched once here. Below API 21 it stays null, and the API 21 start and stop methods
            // skip scanning while it is null.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        mRealtimeMode = new RealtimeMode();
        mDefaultBLEHandler = new DefaultBLEHandler();
        mOTAUBLEHandler = new OTAUBLEHandler();
        mRegistrationModeHandler = new RegistrationModeHandler();
    }

    /**
     * The gatt is read when the posted runnable runs, so the device must still hold a gatt at that
     * moment.
     */
    private void discoverServices(final Device device) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                device.getBluetoothGatt().discoverServices();
            }
        });
    }


    /**
     * Maps the listed BluetoothGatt status codes to their constant names. Any other value is shown
     * numerically, for example 133 gives "Status: 133".
     */
    public static String getGattStatusString(int status) {
        String stringValue = "";

        switch (status) {
            case 0:
                stringValue = "GATT_SUCCESS";
                break;

            case 2:
                stringValue = "GATT_READ_NOT_PERMITTED";
                break;

            case 3:
                stringValue = "GATT_WRITE_NOT_PERMITTED";
                break;

            case 5:
                stringValue = "GATT_INSUFFICIENT_AUTHENTICATION";
                break;

            case 6:
                stringValue = "GATT_REQUEST_NOT_SUPPORTED";
                break;

            case 7:
                stringValue = "GATT_INVALID_OFFSET";
                break;

            case 13:
                stringValue = "GATT_INVALID_ATTRIBUTE_LENGTH";
                break;

            case 15:
                stringValue = "GATT_INSUFFICIENT_ENCRYPTION";
                break;

            case 143:
                stringValue = "GATT_CONNECTION_CONGESTED";
                break;

            case 257:
                stringValue = "GATT_FAILURE";
                break;

            default:
                stringValue = "Status: " + status;
                break;
        }

        return stringValue;
    }


    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, high nibble first; masking with 0xFF keeps
     * negative bytes in 0..255, so byte -1 gives "FF" and 10 gives "0A". An empty array gives an
     * empty string, and a null array throws NullPointerException.
     */
    static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The close runs later on the main looper. A null gatt is ignored at that point.
     */
    private void closeGatt(final BluetoothGatt gatt) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (gatt == null) {
                    return;
                }

                gatt.close();
            }
        });
    }

    /**
     * A device with no BluetoothDevice is skipped. When unbonded, createBond is invoked by
     * reflection and the receiver's bonding-to-bonded branch later connects in OTAU mode. When
     * already bonded, it connects in OTAU mode at once. While bonding is in progress, nothing
     * happens.
     */
    public void pairDevice(final Device device) {
        final BluetoothDevice bluetoothDevice = device.getBluetoothDevice();

        if (bluetoothDevice != null) {
            if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                try {
                    Log.BSLog("Pairing to device in OTA " + device.toString());
                    Method m = bluetoothDevice.getClass()
                            .getMethod("createBond", (Class[]) null);
                    m.invoke(bluetoothDevice, (Object[]) null);
                } catch (Exception e) {
                    Log.BSLog("pairDevice", e);
                }
            } else if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                connectToDevice(device, Device.ConnectionMode.CONNECTION_MODE_OTAU);
            }
        }
    }

    /**
     * removeBond is invoked by reflection only for a bonded device. The receiver's bonded-to-none
     * branch then reconnects it if it is an OTA-mode device.
     */
    public void unpairDevice(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice != null && bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            try {
                Method m = bluetoothDevice.getClass()
                        .getMethod("removeBond", (Class[]) null);
                m.invoke(bluetoothDevice, (Object[]) null);
            } catch (Exception e) {
                Log.BSLog("unpairDevice", e);
            }
        }
    }

    /**
     * Walks the manager's devices in order and returns the first one in over-the-air update mode
     * whose upgrade options hold this MAC address. The stored value may equal the address exactly
     * or the address with one trailing ':'. The comparison is case-sensitive.
     */
    private Device getOTAUDeviceByMACAddress(String MACAddress) {
        List<Device> devices = SystemManager.shared().getDeviceManager().getDevices();

        for (Device device : devices) {
            if (!device.isInOverTheAirUpdateMode()) {
                continue;
            }

            if (device.getSensorUpgradeOptions() == null) {
                continue;
            }

            if (device.getSensorUpgradeOptions().getMacAddress() == null) {
                continue;
            }

            if (device.getSensorUpgradeOptions().getMacAddress().equals(MACAddress + ":") || device.getSensorUpgradeOptions().getMacAddress().equals(MACAddress)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Finds the container by the advertised serial number and returns its device only when it has
     * upgrade options and the container reports over-the-air upgrade mode; otherwise it returns
     * null.
     */
    private Device getOTAUDeviceByScanRecord(ScanRecord scanRecord) {
        Container container = getContainerByScanRecord(scanRecord);

        if (container != null && container.getDevice() != null && container.getDevice().getSensorUpgradeOptions() != null && container.inOverTheAirUpgradeMode()) {
            return container.getDevice();
        }

        return null;
    }

    /**
     * Uses whole seconds by integer division, so a gap of 19.9 s counts as 19 and is recent, while
     * 20.0 s is not. A null device or a device never logged gives false.
     */
    private boolean seenDeviceRecently(Device device) {
        if (device != null && device.getLastLogDate() != null) {
            Date now = new Date();

            long intervalInSec = Math.abs(now.getTime() - device.getLastLogDate().getTime()) / 1000;
            return intervalInSec < BLE_SEEN_DEVICE_INTERVAL_IN_SEC;
        }

        return false;
    }

    /**
     * Traced for one serial number: first sighting at 0 s records the time and gives false; at 3 s
     * it gives true; at 6 s the entry is removed and false is returned; at 7 s the time is
     * recorded again and false is returned; at 9 s it gives true.
     */
    private boolean processedDeviceRecently(Device device) {
        if (processedDevices == null) {
            processedDevices = new HashMap<>();
        }

        boolean result = false;

        if (processedDevices.containsKey(device.getSerialNumber())) {
            Date now = new Date();
            long intervalInSec = Math.abs(now.getTime() - processedDevices.get(device.getSerialNumber()).getTime()) / 1000;
            if (intervalInSec < BLE_PROCESS_DEVICE_INTERVAL_IN_SEC) {
                return true;
            } else {
                processedDevices.remove(device.getSerialNumber());
            }
        } else {
            processedDevices.put(device.getSerialNumber(), new Date());
        }

        return result;
    }

    /**
     * For an OTA-mode device, the upgrade is resumed and the device reconnected through
     * ThreadServices with a 50 ms delay, and true is returned at once so the scan callback stops
     * there. A device in boot mode goes through pairing first. A device not in OTA mode gives
     * false and is left untouched.
     */
    private boolean handleOTAUDevice(final Device device, final ScanResult scanResult) {
        if (device.isInOverTheAirUpdateMode()) {
            new ThreadServices().executeBeforeDelay(50, new ThreadServicesCallback() {
                @Override
                public void execute() {
                    device.resumeUpgrade(scanResult.getDevice().getAddress());
                    device.setBluetoothDevice(scanResult.getDevice());
                    if (device.isInBootMode()) {
                        pairDevice(device);
                    } else {
                        connectToDevice(device, Device.ConnectionMode.CONNECTION_MODE_OTAU);
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    private Device addOrUpdateDeviceList(ScanResult scanResult) {

        List<ParcelUuid> uuids = scanResult.getScanRecord().getServiceUuids();

        Device device;
        // An advertised name ending in "-OTA", compared in upper case, marks an OTA advertisement.
        // A missing name counts as not OTA.
        final boolean deviceIsOTAU = scanResult.getScanRecord().getDeviceName() == null ? false : scanResult.getScanRecord().getDeviceName().toUpperCase().endsWith("-OTA");
        // OTA advertisements take their serial from the MAC address; all others take it from the
        // advertisement payload.
        String serialNumber = deviceIsOTAU ? convertMacAddressToSerialNumber(scanResult.getDevice().getAddress()) : AdvertisementCheck.getSerialNumber(scanResult.getScanRecord());

        // Check if device already exists
        device = getKnownDevice(serialNumber, scanResult);

        // Devices in OTA mode skip the compatibility check and are not updated from the
        // advertisement.
        if (deviceIsOTAU || (device != null && device.isInOverTheAirUpdateMode())) {
            // Devices in OTA mode are returned as found
        } else {
            if (!deviceIsCompatible(serialNumber, uuids)) {
                return null;
            }

            if (device == null) {
                device = addNewDevice(scanResult);
            } else {
                updateExistingDevice(device, scanResult);
            }
        }

        return device;
    }

    /**
     * Lowercases the address, splits it on ':' and joins the parts from the fourth onward, so
     * "AA:BB:CC:DD:EE:FF" gives "ddeeff". An address with fewer than four parts gives an empty
     * string, and a null or empty address gives null.
     */
    private String convertMacAddressToSerialNumber(String address) {
        if (address == null || address.isEmpty()) {
            return null;
        }

        String result = "";

        String[] components = address.toLowerCase().split(":");

        for (int i = 3; i < components.length; i++) {
            result += components[i];
        }

        return result;
    }

    private void updateExistingDevice(Device device, ScanResult scanResult) {
        // The 1001 start value forces an update for a device that has never been logged.
        long timeSinceLastLog = 1001;

        if (device.getLastLogDate() != null) {
            timeSinceLastLog = new Date().getTime() - device.getLastLogDate().getTime();
        }

        // Limits advertisement updates to one per device per second, measured from the last log
        // date.
        if (timeSinceLastLog > 1000) {
            updateDeviceFromScanResult(scanResult, device);
        }
    }

    private Device addNewDevice(ScanResult scanResult) {
        Device device;
        device = new Device(scanResult.getDevice());
        // The device is registered with the manager before it is filled from the advertisement, so
        // the DEVICE_ADVERTISED broadcast refers to a registered device.
        SystemManager.shared().getDeviceManager().addDevice(device);
        Log.BSLog("New device discovered: " + device.getSerialNumber() + ", (RSSI: " + scanResult.getRssi() + ")");

        updateDeviceFromScanResult(scanResult, device);

        return device;
    }

    /**
     * Copies advertisement data, RSSI, MAC address and BluetoothDevice, stamps the log date, and
     * sends DEVICE_ADVERTISED last so listeners see the updated fields.
     */
    private void updateDeviceFromScanResult(ScanResult scanResult, Device device) {
        device.updateDataFromAdvertisementData(scanResult.getScanRecord());

        device.setRSSI(scanResult.getRssi());

        if (scanResult.getDevice() != null) {
            device.setMACAddress(scanResult.getDevice().getAddress());
        }

        device.setBluetoothDevice(scanResult.getDevice());

        device.setLastLogDate(new Date());

        BroadcastManager.sendBroadcast(BroadcastActions.DEVICE_ADVERTISED, device, null);
    }

    /**
     * Returns the first device in manager order that matches by BluetoothDevice equality, by equal
     * serial number, or by a stored serial that begins with the given one. The prefix case lets a
     * shorter serial built from a MAC address find its device. A null serial gives null without
     * any search.
     */
    private Device getKnownDevice(String serialNumber, ScanResult scanResult) {
        if (serialNumber != null) {
            List<Device> devices = SystemManager.shared().getDeviceManager().getDevices();
            for (Device device : devices) {

                if ( //If Bluetooth Device matches
                        (device.getBluetoothDevice() != null && scanResult.getDevice() != null && device.getBluetoothDevice().equals(scanResult.getDevice()))

                        // Or if the serial numbers match
                        || device.getSerialNumber().equals(serialNumber)

                        // or if the beginning of the serial numbers matches: OTA devices
                        || device.getSerialNumber().startsWith(serialNumber)) {
                    return device;
                }
            }
        }

        return null;
    }

    /**
     * A device is compatible only if its advertisement lists one of the three service UUIDs and
     * the type derived from its serial is among the configured supported types. A missing UUID
     * list or a null supported-type array gives false.
     */
    private Boolean deviceIsCompatible(String serialNumber, List<ParcelUuid> uuids) {
        if (uuids == null) {
            // invalid scan record, ignore
            return false;
        }

        Parcel.obtain();

        ParcelUuid uuidOne = ParcelUuid.fromString(BLEDefinitions.ASServiceUUID);
        ParcelUuid uuidTwo = ParcelUuid.fromString(BLEDefinitions.ASServiceUUIDv3);
        ParcelUuid uuidThree = ParcelUuid.fromString(BLEDefinitions.ASOTAUBootServiceUUID);

        if (uuids.contains(uuidOne) || uuids.contains(uuidTwo) || uuids.contains(uuidThree)) {
            // Valid Bluestream Device
        } else {
            return false;
        }

        // get currently compatible list
        Device.DeviceType[] deviceTypes = SystemManager.shared().getConfig().getSupportedDeviceTypes();

        if (deviceTypes == null) {
            // invalid type request, ignore
            return false;
        }

        Device.DeviceType deviceType = Device.getType(serialNumber);

        for (int i = 0; i < deviceTypes.length; i++) {
            if (deviceType == deviceTypes[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first container whose linked serial equals the serial parsed from this scan
     * record, or null if none matches. The record is parsed again for each container.
     */
    private Container getContainerByScanRecord(ScanRecord scanRecord) {
        List<Container> containers = SystemManager.shared().getContainerManager().getContainers();

        for (Container container : containers) {
            if (container.getLinkedDeviceSerialNumber().equals(AdvertisementCheck.getSerialNumber(scanRecord))) {
                return container;
            }
        }

        return null;
    }

    BluetoothManager getBluetoothManager() {
        return mBluetoothManager;
    }

    public RealtimeMode getRealtimeMode() {
        return mRealtimeMode;
    }

    // Scanning operations
    void startScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startScanAPI21();
        } else {
            startScanLegacy();
        }

        // The flag is set even when startScanAPI21 skipped the start because the scanner was null
        // or the adapter was off.
        setScanning(true);
    }

    void stopScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopScanAPI21();
        } else {
            stopScanLegacy();
        }

        setScanning(false);
    }

    /**
     *  LEGACY start/stop scanning stuff - < API level 21
     */

    private void startScanLegacy() {
        Log.BSLog("Starting scan - legacy");

        UUID[] serviceUUIDs = new UUID[]{
                UUID.fromString(BLEDefinitions.ASServiceUUID),
                UUID.fromString(BLEDefinitions.ASServiceUUIDv3)};
        // The legacy scan filters on the two main service UUIDs only; the OTA boot service is not
        // included.
        mBluetoothAdapter.startLeScan(serviceUUIDs, mLeScanCallback);
    }

    private void stopScanLegacy() {
        Log.BSLog("Stopping scan - legacy");

        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    public boolean isBluetoothOn() {
        return mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScanAPI21() {
        ParcelUuid deviceUUID1 = ParcelUuid.fromString(BLEDefinitions.ASServiceUUID);
        ParcelUuid deviceUUID2 = ParcelUuid.fromString(BLEDefinitions.ASServiceUUIDv3);
        ParcelUuid deviceUUID3 = ParcelUuid.fromString(BLEDefinitions.ASOTAUBootServiceUUID);

        // The filters are built but the scan runs with an empty filter list
        new ScanFilter.Builder().setServiceUuid(deviceUUID1).build();
        new ScanFilter.Builder().setServiceUuid(deviceUUID2).build();
        new ScanFilter.Builder().setServiceUuid(deviceUUID3).build();

        List<ScanFilter> scanFilters = new ArrayList<>();
        // Low-latency mode reports advertisements as fast as the platform allows.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            // The scan is started only with a scanner, a callback and an adapter that is on.
            // Otherwise it is silently skipped, and anything thrown is logged.
            if (mBluetoothLeScanner != null && mScanCallback != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                mBluetoothLeScanner.startScan(scanFilters, scanSettings, mScanCallback);
            }
        } catch (Throwable tr) {
            Log.BSLog("Error starting bluetooth scan ", tr);
        }
    }

    private void stopScanAPI21() {

        try {
            if (mBluetoothLeScanner != null && mScanCallback != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                mBluetoothLeScanner.stopScan(mScanCallback);
            }
        } catch (Throwable tr) {
            Log.BSLog("Error stopping bluetooth scan ", tr);
        }
    }

    // Connection operations
    void connectToDevice(Device device) {
        // Default mode, with autoConnect false through the next overload.
        connectToDevice(device, Device.ConnectionMode.CONNECTION_MODE_DEFAULT);
    }

    void connectToDevice(Device device, Device.ConnectionMode connectionMode) {
        connectToDevice(device, connectionMode, false);
    }

    /**
     * Resolves the BluetoothDevice, returns early for in-flight states, records the mode, then on
     * the main looper rechecks the state under the device lock and opens a gatt only if none
     * exists.
     */
    void connectToDevice(final Device device, final Device.ConnectionMode connectionMode, final boolean autoConnect) {
        if (connectionRetryManager == null) {
            connectionRetryManager = new HashMap<>();
        }

        final Context context = SystemManager.shared().getConfig().getContext();

        // Without a BluetoothDevice, one is resolved from the stored MAC address. With no MAC
        // address, the connect is abandoned.
        if (device.getBluetoothDevice() == null) {

            if (device.getMACAddress() == null) {
                Log.BSLog("Connecting to " + device.getSerialNumber() + " aborted as Bluetooth device is null", true);

                return;
            }

            BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(device.getMACAddress());

            if (bluetoothDevice == null) {
                Log.BSLog("Connecting to " + device.getSerialNumber() + " aborted as Bluetooth device is null", true);
                return;
            } else {
                device.setBluetoothDevice(bluetoothDevice);
            }
        }

        // Already connected with a gatt: services are rediscovered instead of reconnecting.
        // Connected without a gatt falls through and connects again.
        if (device.getBLEState() == Device.BLEState.BLE_STATE_CONNECTED) {
            Log.BSLog("connectToDevice called on " + device.getSerialNumber() + " but device has state " + device.getBLEState(), true);

            if (device.getBluetoothGatt() != null) {
                device.getBluetoothGatt().discoverServices();
                return;
            }
        } else if (device.getBLEState() == Device.BLEState.BLE_STATE_CONNECTING || device.getBLEState() == Device.BLEState.BLE_STATE_DISCONNECTING) {
            // A connect or disconnect already in progress is left to finish.
            return;
        }

        try {
            // An existing gatt gets connect() 50 ms later. Only without one does the posted
            // runnable below open a new gatt through connectGatt and store it on the device.
            if (device.getBluetoothGatt() != null) {
                new ThreadServices().executeBeforeDelay(50, new ThreadServicesCallback() {
                    @Override
                    public void execute() {
                        Log.BSLog("Connecting to existing Gatt", true);
                        device.getBluetoothGatt().connect();
                    }
                });
            }

            // Set before posting, so callbacks from the new connection reach the handler for this
            // mode.
            device.setConnectionMode(connectionMode);

            // The connection itself is opened on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The state is checked again under the device lock because it can change
                    // between the first check and this main-looper run.
                    synchronized (device) {
                        if (device.getBLEState() == Device.BLEState.BLE_STATE_CONNECTED) {
                            Log.BSLog("connectToDevice called on " + device.getSerialNumber() + " but device has state " + device.getBLEState(), true);

                            if (device.getBluetoothGatt() != null) {
                                device.getBluetoothGatt().discoverServices();
                                return;
                            }
                        } else if (device.getBLEState() == Device.BLEState.BLE_STATE_CONNECTING || device.getBLEState() == Device.BLEState.BLE_STATE_DISCONNECTING) {
                            return;
                        }

                        Log.BSLog("Connecting to " + device.getSerialNumber(), true);

                        if (device.getBluetoothDevice() == null && device.getMACAddress() != null) {
                            BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(device.getMACAddress());
                            device.setBluetoothDevice(bluetoothDevice);
                        }

                        // A gatt is created only when none exists, so an existing gatt is reused
                        // through the delayed connect() above.
                        if (device.getBluetoothDevice() != null && device.getBluetoothGatt() == null) {
                            BluetoothGatt gatt = connectGatt(device, context, autoConnect, mBluetoothGatt);
                            device.setBluetoothGatt(gatt);
                        }
                    }
                }
            });

        } catch (Throwable tr) {
            Log.BSLog("Failed connecting to device", tr);
        }
    }

    // On API 21 and up the hidden connectGatt overload with a transport argument is called to force an LE connection
    private BluetoothGatt connectGatt(Device device, Context context, boolean autoConnect, BluetoothGattCallback callback) {
        // Called only from connectToDevice after the BluetoothDevice has been checked as non-null.
        BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
        BluetoothGatt gatt = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Method connectGattMethod = null;

            try {
                connectGattMethod = bluetoothDevice.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
            } catch (NoSuchMethodException e) {
                Log.BSLog("connectGatt failed", e, true);
                e.printStackTrace();
            }

            try {
                // If the method lookup failed, or if invoke throws, gatt stays null. The caller
                // then stores null on the device.
                gatt = connectGattMethod != null ? (BluetoothGatt) connectGattMethod.invoke(bluetoothDevice, context, false, callback, BluetoothDevice.TRANSPORT_LE) : null;
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException exc) {
                Log.BSLog("connectGatt failed", exc, true);
                exc.printStackTrace();
            }
        } else {
            gatt = bluetoothDevice.connectGatt(context, false, callback);
        }

        return gatt;
    }

    /**
     * Searches the platform's GATT-connected devices for an address equal to identifier, ignoring
     * case, and returns null if none matches.
     */
    private BluetoothDevice getConnectedDevice(Context context, String identifier) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        List<BluetoothDevice> devices = manager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equalsIgnoreCase(identifier)) {
                return device;
            }
        }

        return null;
    }

    /*
    Public function to disconnect all BLE Devices

    @return void
     */
    public void disconnectAllDevices()
    {
        // Does nothing until the system manager and its container manager exist.
        if (SystemManager.shared() == null || SystemManager.shared().getContainerManager() == null) {
            return;
        }

        for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
            Device device = container.getDevice();

            if (device == null) {
                continue;
            }

            // Clears the auto-connect flag before disconnecting each device linked to a container.
            device.setAutoConnectWithoutConnecting(false);
            disconnectFromDevice(device, "Disconnect all devices called");
        }
    }

    public void connectAllDevices() {
        if (SystemManager.shared() == null || SystemManager.shared().getContainerManager() == null) {
            return;
        }

        for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
            Device device = container.getDevice();

            if (device == null) {
                continue;
            }

            // Each device reconnects in the mode it last used.
            connectToDevice(device, device.getConnectionMode());
        }
    }

    /**
     * touch() runs at once on the caller's thread. The gatt teardown runs later on the main looper
     * under the device lock.
     */
    public void disconnectFromDevice(final Device device, final String reason) {
        device.touch();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (device) {
                    try {
                        Log.BSLog("Disconnecting from " + device.getSerialNumber() + " reason: " + reason, true);

                        if (device.getBluetoothGatt() != null) {
                            // Disconnect and also close the gatt
                            device.getBluetoothGatt().disconnect();
                            // The gatt is closed as well as disconnected, and then dropped, so the
                            // next connectToDevice opens a new one.
                            device.getBluetoothGatt().close();
                            device.setBluetoothGatt(null);
                        }
                    } catch (Exception exc) {

                    } finally {
                        // The finally block clears link state and broadcasts the disconnect even
                        // when disconnect() or close() throws.
                        device.setConnectionRoutine(null);
                        device.setBluetoothDevice(null);
                        device.setInitialized(false);
                        BroadcastManager.sendBroadcast(BroadcastActions.DEVICE_DISCONNECTED_ACTION, device, null);
                    }
                }
            }
        });
    }

    private Device getDeviceFromBluetoothGatt(BluetoothGatt bluetoothGatt) {
        // Find the known device that owns this gatt
        int index = Utils.indexOfBluetoothGatt(SystemManager.shared().getDeviceManager().getDevices(), bluetoothGatt);
        Device device = null;
        // An index of -1 means no known device holds this gatt, and null is returned.
        if (index != -1) {
            device = SystemManager.shared().getDeviceManager().getDevices().get(index);
        }

        return device;
    }

    /**
     * Returns null for any connection mode other than the three listed.
     */
    private BLEHandler getHandlerForDevice(Device device) {
        BLEHandler handler = null;

        switch (device.getConnectionMode()) {
            case CONNECTION_MODE_DEFAULT:
                handler = mDefaultBLEHandler;
                break;
            case CONNECTION_MODE_REGISTRATION:
                handler = mRegistrationModeHandler;
                break;
            case CONNECTION_MODE_OTAU:
                handler = mOTAUBLEHandler;
                break;
            default:
                break;
        }

        return handler;
    }

    public void startAggressiveScanning() {
        // An already running scan leaves the chain alone, so a second chain is not started.
        if (isScanning())
            return;

        Log.BSLog("Starting aggressive scanning", true);

        stopScanning = false;
        // The first run executes synchronously: it starts the scan and schedules the next run 15 s
        // later.
        aggressiveScanRunnable.run();
    }

    public void stopAggressiveScanning() {
        if (!isScanning()) {
            return;
        }

        Log.BSLog("Stopping aggressive scanning", true);

        try {
            // Stops the scan, removes the pending run, then sets the flag so a run already
            // dispatched does not reschedule. Any exception here is swallowed.
            stopScan();
            mScanHandler.removeCallbacks(aggressiveScanRunnable);
            stopScanning = true;
        } catch (Throwable tr) {

        }
    }

    public void startKeepAlive() {
        // Returns when a chain is already running, so only one chain exists at a time.
        if (!stopKeepAlive) {
            return;
        }

        stopKeepAlive = false;
        keepAliveRunnable.run();
    }

    /**
     * Runs every 20 s on mScanHandler. stopKeepAlive sets the flag and removes the pending run,
     * and the chain then ends.
     */
    private Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if (stopKeepAlive) {
                return;
            }

            Log.BSLog("Keep alive reviewing sensors", true);

            for (Device device : SystemManager.shared().getDeviceManager().getDevices()) {
                // Only devices linked to a container are reviewed.
                if (device.getContainer() == null) {
                    continue;
                }

                if (device.getMACAddress() != null) {
                    // Get the remote device by its MAC address
                    BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(device.getMACAddress());

                    if (bluetoothDevice == null) {
                        continue;
                    }

                    if (device.getBLEState() == Device.BLEState.BLE_STATE_CONNECTED) {
                        if (device.getBluetoothGatt() != null) {
                            // A connected device whose gatt exposes no services is disconnected,
                            // so a later pass can reconnect it.
                            if (device.getBluetoothGatt().getServices() == null || device.getBluetoothGatt().getServices().size() == 0) {
                                Log.BSLog("Keep alive found connected sensor " + device.getSerialNumber() + " with no services. Disconnecting ...", true);
                                disconnectFromDevice(device, "Connected to device but can't read services.");
                            }
                        }
                    } else {
                        // A device that advertised within the last 20 s is skipped; the scan
                        // pipeline handles it.
                        if (seenDeviceRecently(device)) {
                            continue;
                        }

                        Log.BSLog("Keep alive found disconnected sensor " + device.getSerialNumber() + " attempting to connect", true);
                        device.setBluetoothDevice(bluetoothDevice);
                        connectToDevice(device, device.getConnectionMode());
                    }
                } else {
                    Log.BSLog("Sensor " + device.getSerialNumber() + " hasn't been discovered yet. Either it is out of range or needs to be reset", true);
                }
            }

            // Rescheduled at the end of every pass, whatever each device's outcome was.
            mScanHandler.postDelayed(keepAliveRunnable, KEEP_ALIVE_INTERVAL);
        }
    };

    public void stopKeepAlive() {
        // Setting the flag stops a run already dispatched; removing the callback drops the pending
        // one.
        stopKeepAlive = true;
        mScanHandler.removeCallbacks(keepAliveRunnable);
    }

    public void resetBluetoothAdapter() {
        // The flag makes the receiver call enable() when STATE_OFF arrives. If the adapter is
        // already disabled, no off event follows from here, and the flag stays set for the next
        // one.
        restartingBluetoothAdapter = true;
        if (SystemManager.shared().getBLEManager().getBluetoothManager().getAdapter().isEnabled()) {
            SystemManager.shared().getBLEManager().getBluetoothManager().getAdapter().disable();
        }
    }

    // Calls the hidden BluetoothGatt.refresh() to clear the cached services
    public boolean refreshDeviceCache(BluetoothGatt gatt){
        if (gatt == null) {
            return false;
        }

        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                // Returns the value reported by refresh. A missing method or any exception is
                // logged, and false is returned.
                boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
                Log.BSLog("Device cache refresh returned " + bool);
                        if (!bool) {

                    Log.BSLog("Resetting Bluetooth is recommended.");
                }
                return bool;
            }
        }
        catch (Exception localException) {
            Log.BSLog("An exception occurred while refreshing device. Resetting Bluetooth adapter", localException);
        }
        return false;
    }

    public boolean isScanning() {
        // Locks on this instance, the same lock setScanning uses.
        synchronized (this) {
            return isScanning;
        }
    }

    public void setScanning(boolean scanning) {
        synchronized (this) {
            isScanning = scanning;
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The adapter's current state is read instead of the intent extra, so intermediate
                // turning-on and turning-off states fall through both branches.
                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    Log.BSLog("Bluetooth turned off");
                    // On power-off, scanning stops, queued commands are dropped, every linked
                    // device is disconnected and keep-alive stops, in that order.
                    SystemManager.shared().getBLEManager().stopAggressiveScanning();
                    SystemManager.shared().getBLEQueue().clearCommandQueue();
                    SystemManager.shared().getBLEManager().disconnectAllDevices();
                    SystemManager.shared().getBLEManager().stopKeepAlive();

                    if (mBluetoothAdapter.getBondedDevices() != null) {
                        Log.BSLog("Bluetooth has " + mBluetoothAdapter.getBondedDevices().size() + " bonded devices");
                    }

                    // Completes resetBluetoothAdapter by turning the adapter back on once, then
                    // clears the flag.
                    if (restartingBluetoothAdapter) {
                        SystemManager.shared().getBLEManager().getBluetoothManager().getAdapter().enable();
                        restartingBluetoothAdapter = false;
                    }
                } else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    Log.BSLog("Bluetooth turned on");
                    // On power-on, linked devices are reconnected in their last modes, then
                    // aggressive scanning and keep-alive restart.
                    SystemManager.shared().getBLEManager().connectAllDevices();
                    SystemManager.shared().getBLEManager().startAggressiveScanning();
                    SystemManager.shared().getBLEManager().startKeepAlive();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Only the bonding-to-bonded transition counts as a completed pairing; a bond
                // found in any other way is ignored.
                if (state == BluetoothDevice.BOND_BONDED && previousState == BluetoothDevice.BOND_BONDING) {
                    if (bluetoothDevice != null) {
                        // Only a device in OTA mode whose upgrade options hold this address is
                        // resumed and reconnected in OTAU mode.
                        Device device = getOTAUDeviceByMACAddress(bluetoothDevice.getAddress());

                        if (device != null) {
                            device.resumeUpgrade(bluetoothDevice.getAddress());
                            device.setBluetoothDevice(bluetoothDevice);
                            connectToDevice(device, Device.ConnectionMode.CONNECTION_MODE_OTAU);

                            Log.BSLog("Paired", true);
                        }
                    }
                } else if (state == BluetoothDevice.BOND_NONE && previousState == BluetoothDevice.BOND_BONDED) {

                    // Unpairing complete. Check if the device is in OTA update mode
                    Device device = getOTAUDeviceByMACAddress(bluetoothDevice.getAddress());

                    // A device in OTA mode with a matching address is resumed and reconnected in
                    // OTAU mode, just as after pairing.
                    if (device != null) {
                        device.resumeUpgrade(bluetoothDevice.getAddress());
                        device.setBluetoothDevice(bluetoothDevice);
                        connectToDevice(device, Device.ConnectionMode.CONNECTION_MODE_OTAU);
                    }
                    Log.BSLog("Unpaired", true);
                }
            }
        }
    };
}
