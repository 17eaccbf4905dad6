/*
 * Models one Bluetooth LE sensor. It holds the readings parsed from scan advertisements, the
 * settings and revision strings read from the sensor, per-app JSON metadata, and the state of a
 * firmware upgrade. Connection changes go through the shared BLE manager, and upgrade calls go to
 * a lazily created SensorUpgradeController that shares this object's SensorUpgradeOptions. Java
 * serialization stores the non-transient fields, and readObject rebuilds the rest. syncDevice
 * fetches the cloud copy by serial number, compares lastModified dates, and then either uploads
 * this device through saveDeviceToCloud or copies the cloud metadata in.
 */
package ralrovo;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;
import android.util.SparseArray;

import ralrovo.SensorUpgradeOptions.SensorUpgradeStateEnum;
import ralrovo.exception.DeviceNotReadyForUpgradeException;
import ralrovo.exception.DeviceNotifyException;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import static ralrovo.Log.BSLog;

/**
 * Gson uses the SerializedName keys for JSON, and by default it skips transient fields just as
 * Java serialization does, so only the non-transient fields travel to disk or the server.
 */
@SuppressWarnings("unused")
@TargetApi(21)
public final class Device implements Serializable{

    /**
     * Advertisement readings are transient, so they start at zero after deserialization until
     * updateDataFromAdvertisementData runs again.
     */
    private transient int advertisementBattery;
	private transient double advertisementHumidity;
	private transient double advertisementTemperature;
    private int measurementInterval;
    private int alertInterval;
    private double hardwareHumidAlarmMax;
    private double hardwareHumidAlarmMin;
    private double hardwareTempAlarmMax;
    private double hardwareTempAlarmMin;
	/**
	 * Filled from an advertisement byte by updateDataFromAdvertisementData.
	 */
	private byte errorCode;
    private transient int RSSI;
	/**
	 * Persisted copy of the radio address, kept in step by setBluetoothDevice.
	 */
	private String mMACAddress;
    private AccelerometerMode accelerometerMode;
    private double accelerometerThreshold;
    /**
     * Each controller is built around this device; deserialization skips these initializers, so
     * fixTransients recreates them.
     */
    private transient NotifyController notifyController = new NotifyController(this);
    private transient WriteController writeController = new WriteController(this);
    private transient ReadController readController = new ReadController(this);
    /**
     * Created on first use by getSensorUpgradeController or resumeUpgrade, using the options
     * object below.
     */
    private transient SensorUpgradeController sensorUpgradeController;
    /**
     * Persisted so an interrupted upgrade state survives a restart; fixTransients reads it to
     * choose the connection mode.
     */
    private SensorUpgradeOptions sensorUpgradeOptions;
    private transient Date lastLogDate = null;
	/**
	 * Refreshed by touch, which the constructor calls.
	 */
	private Date lastUpdate = null;
	/**
	 * Bumped by setHardwareRevision, setSoftwareRevision and setMetadata; syncDevice compares it
	 * with the cloud copy to decide which side wins.
	 */
	private Date lastModified = null;
	private boolean autoConnect = false;
    /**
     * Clearing the container through setContainer also turns auto-connect off.
     */
    private transient Container container = null;

    private transient Callback autoSelectorCallback;

	private transient BluetoothDevice bluetoothDevice;
    private transient BluetoothGatt bluetoothGatt;
    @SerializedName("serialNumber")
    private String serialNumber;
    /**
     * Passed to the BLE manager when connecting; recomputed by fixTransients after deserialization
     * because this initializer does not run then.
     */
    private transient ConnectionMode connectionMode = ConnectionMode.CONNECTION_MODE_DEFAULT;
    private transient AsConnectionRoutine connectionRoutine;
    private transient boolean initialized;

    /**
     * These buffer-read flags are only stored and returned here; callers set and clear them.
     */
    private transient boolean readingBuffers;
    private transient boolean readingEnvironmentalBuffers;
    private transient boolean readingImpactBuffers;
    private transient boolean readingActivityBuffers;
    private transient boolean failedLastBufferRead;

    private String manufacturerName = null;
    private String modelNumber = null;
    private String hardwareRevision = null;
    private String softwareRevision = null;
    private String firmwareRevision = null;
    private String BLESystemID = null;

    private transient boolean restartingConnection = false;

    private static final int INTERNAL_VERSION_ID = 0;
    private static final long serialVersionUID = 268435456L;

    // Serialized form of fullMetadata
    @SerializedName("metadata")
    private String metadataString = null;
    private transient JSONObject fullMetadata = null;
    /**
     * Persisted; becomes true after the first successful sync response, and until then syncDevice
     * adopts the cloud metadata string.
     */
    private boolean syncedForFirstTime = false;

	public Callback getAutoSelectorCallback() {
		return autoSelectorCallback;
	}

	public void setAutoSelectorCallback(Callback autoSelectorCallback) {
		this.autoSelectorCallback = autoSelectorCallback;
	}

	/**
	 * Percentage threshold used by isReadyForUpgrade; getCurrentBatteryLevel also returns it when
	 * no battery data exists, so that check passes.
	 */
	private static final int MIN_BATTERY_LEVEL_FOR_UPGRADE = 20;

	/**
	 * True for the four upgrade states that prepare or run boot mode or the image write, and false
	 * when no options object exists yet.
	 */
	public boolean isInBootMode() {
	    return sensorUpgradeOptions != null && (sensorUpgradeOptions.getCurrentSensorUpgradeState() == SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_BOOTING_INTO_OTAU_MODE ||
				sensorUpgradeOptions.getCurrentSensorUpgradeState() == SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_WRITING_IMAGE ||
				sensorUpgradeOptions.getCurrentSensorUpgradeState() == SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_PREPARING_BOOT_MODE ||
				sensorUpgradeOptions.getCurrentSensorUpgradeState() == SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_PREPARING_IMAGE_WRITE);
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Chosen mode is handed to the BLE manager's connectToDevice; OTAU is used while a firmware
	 * upgrade runs.
	 */
	enum ConnectionMode {
        CONNECTION_MODE_DEFAULT,
        CONNECTION_MODE_REGISTRATION,
		CONNECTION_MODE_OTAU
    }

    public enum AccelerometerMode {
        ACCELEROMETER_MODE_OFF,
        ACCELEROMETER_MODE_ACTIVITY_AND_GFORCE,
        ACCELEROMETER_MODE_ACTIVITY_ONLY
    }

	/**
	 * Stamps lastUpdate at creation through touch.
	 */
	Device(BluetoothDevice dev) {
		this.bluetoothDevice = dev;
		touch();
	}

	/**
	 * The type is derived from the serial number, so a null serial shows as DEVICE_TYPE_UNKNOWN.
	 */
	@Override
	public String toString(){
		return this.getSerialNumber() + " [" + this.getSoftwareRevision()
			+ ", " + this.getType().name() + "]";
	}

	public String getMACAddress(){
		return mMACAddress;
	}

	public void setMACAddress(String address){
		this.mMACAddress = address;
	}

	/**
	 * Matches the last two characters after lowercasing, so "ABC42" gives DEVICE_TYPE_RALROVO and
	 * "...FF" matches "ff"; a non-null serial must have at least two characters for the substring
	 * call.
	 */
	static DeviceType getType(String serialNumber) {
		if (serialNumber != null) {
			String end = serialNumber.substring(serialNumber.length() - 2).toLowerCase();
			if(end.equals("10"))
				return DeviceType.DEVICE_TYPE_TAYLOR;
			if(end.equals("01"))
				return DeviceType.DEVICE_TYPE_ALMERO;
			if(end.equals("02"))
				return DeviceType.DEVICE_TYPE_TKL;
			if(end.equals("42"))
				return DeviceType.DEVICE_TYPE_RALROVO;
			if(end.equals("ff"))
				return DeviceType.DEVICE_TYPE_SOFTWARE;
		}
		return DeviceType.DEVICE_TYPE_UNKNOWN;
	}

	/**
	 * Restores the default fields, then rebuilds the transient state and parses metadataString
	 * into fullMetadata; invalid JSON is logged and leaves fullMetadata null rather than failing
	 * the read.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		fixTransients();
		try {
			updateMetadataFromMetadataString();
		} catch (JSONException e) {
			BSLog("Could not update metadata string from disk! " + e.getMessage());
		}
	}

	private void fixTransients() {
		// Transient controllers are not restored by deserialization, so recreate them.
		notifyController = new NotifyController(this);
		writeController = new WriteController(this);
		readController = new ReadController(this);
		// Any state other than UNKNOWN brings the device back in OTAU mode, which is why
		// recoverSensorUpgrade saves after it sets its state.
		if (sensorUpgradeOptions != null && sensorUpgradeOptions.getCurrentSensorUpgradeState() != SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_UNKNOWN) {
			// We saved while upgrading...
			connectionMode = ConnectionMode.CONNECTION_MODE_OTAU;
		} else {
			connectionMode = ConnectionMode.CONNECTION_MODE_DEFAULT;
		}
	}

	public NotifyController getNotifyController(){
		return notifyController;
	}

	public WriteController getWriteController(){
		return writeController;
	}

	public ReadController getReadController(){
		return readController;
	}

	BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	/**
	 * The address is copied into the persisted MAC field; a null device leaves the last known
	 * address in place.
	 */
	void setBluetoothDevice(BluetoothDevice bluetoothDevice){
		this.bluetoothDevice = bluetoothDevice;
		if (bluetoothDevice != null) {
			setMACAddress(bluetoothDevice.getAddress());
		}
	}

	BluetoothGatt getBluetoothGatt(){
		return bluetoothGatt;
	}

	void setBluetoothGatt(BluetoothGatt dev){
		this.bluetoothGatt = dev;
	}

    public String getSerialNumber(){
        return serialNumber;
    }

    void setSerialNumber(String serialNumber){
        this.serialNumber = serialNumber;
    }

    public int getAdvertisementBattery(){
		return advertisementBattery;
	}

    void setAdvertisementBattery(int advertisementBattery) {
	    this.advertisementBattery = advertisementBattery;
    }

    public double getAdvertisementHumidity(){
	    return advertisementHumidity;
    }

    void setAdvertisementHumidity(double advertisementHumidity) {
	    this.advertisementHumidity = advertisementHumidity;
    }

    public double getAdvertisementTemperature(){
	    return advertisementTemperature;
    }

    void setAdvertisementTemperature(double advertisementTemperature) {
	    this.advertisementTemperature = advertisementTemperature;
    }

    public byte getErrorCode(){
        return errorCode;
    }

	void setErrorCode(byte errorCode) {
		this.errorCode = errorCode;
	}

    Date getLastLogDate(){
        return lastLogDate;
    }

    void setLastLogDate(Date lastLog) {
        this.lastLogDate = lastLog;
    }

    public int getRSSI(){
        return RSSI;
    }

    /**
     * Every update sends DEVICE_RSSI_UPDATED_ACTION with this device as the subject.
     */
    void setRSSI(int RSSI){
        this.RSSI = RSSI;
		BroadcastManager.sendBroadcast(BroadcastActions.DEVICE_RSSI_UPDATED_ACTION, this, null);
    }

    /**
     * Only requests an asynchronous RSSI read; the value comes back later through the GATT
     * callback, not as a return value. Without a GATT connection it does nothing.
     */
    public void updateRSSI(){
        if(getBluetoothGatt() != null)
            getBluetoothGatt().readRemoteRssi();
    }

    public Date getLastUpdate(){
        return lastUpdate;
    }

    void setLastUpdate(Date lastUpdate){
        this.lastUpdate = lastUpdate;
    }

    public boolean getAutoConnect(){
        return autoConnect;
    }

    /**
     * Changes only the flag: no connect or disconnect happens and the device list is not saved.
     */
    public void setAutoConnectWithoutConnecting(boolean b) {
    	autoConnect = b;
	}

    /**
     * When BLE is not supported the flag is left unchanged, yet true is returned in every case.
     */
    public boolean setAutoConnect(boolean toSet){
        if(SystemManager.shared().getConfig().getBLESupported()) {
            if(!toSet)
				unsafeSetAutoConnect(toSet);
            else
				unsafeSetAutoConnect(toSet);
        }

        return true;
    }

    /**
     * Stores the flag, then connects in the current connection mode or disconnects, and finally
     * saves all devices so the flag persists.
     */
    private void unsafeSetAutoConnect(boolean toSet){
        autoConnect = toSet;
		if (toSet) {
			SystemManager.shared().getBLEManager().connectToDevice(this, getConnectionMode(), toSet);
		} else {
			SystemManager.shared().getBLEManager().disconnectFromDevice(this, "device.unsafeSetAutoConnect called");
		}
		SystemManager.shared().getDeviceManager().saveDevices();
    }

    public Container getContainer(){
        return container;
    }

    /**
     * Removing the container goes through setAutoConnect(false), which disconnects and saves when
     * BLE is supported.
     */
    void setContainer(Container container){
        this.container = container;
        if(container == null)
            this.setAutoConnect(false);
    }

    public DeviceType getType() {
    	return getType(getSerialNumber());
	}

    ConnectionMode getConnectionMode() { return connectionMode; }
    void setConnectionMode(ConnectionMode mode) {connectionMode = mode; }

	/**
	 * Asks the system BluetoothManager for the GATT profile state; with no BluetoothDevice, or an
	 * unrecognised state, it reports disconnected.
	 */
	public BLEState getBLEState(){
		BLEState state = BLEState.BLE_STATE_DISCONNECTED;
		if(getBluetoothDevice() != null){
			switch(SystemManager.shared().getBLEManager().getBluetoothManager().getConnectionState(getBluetoothDevice(), BluetoothProfile.GATT)){
				case BluetoothProfile.STATE_CONNECTING:
					state = BLEState.BLE_STATE_CONNECTING;
					break;
				case BluetoothProfile.STATE_CONNECTED:
					state = BLEState.BLE_STATE_CONNECTED;
					break;
				case BluetoothProfile.STATE_DISCONNECTING:
					state = BLEState.BLE_STATE_DISCONNECTING;
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
				default:
					state = BLEState.BLE_STATE_DISCONNECTED;
					break;

			}
		}
		return state;
	}

	public String getManufacturerName() {
		return manufacturerName;
	}

	void setManufacturerName(String manufacturerName){
		this.manufacturerName = manufacturerName;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getHardwareRevision() {
		return hardwareRevision;
	}

	/**
	 * Revision changes count as modifications for cloud sync.
	 */
	void setHardwareRevision(String hardwareRevision) {
		this.hardwareRevision = hardwareRevision;
		setLastModified(new Date());
	}

	public String getSoftwareRevision() {
		return softwareRevision;
	}

	void setSoftwareRevision(String softwareRevision) {
		this.softwareRevision = softwareRevision;
		setLastModified(new Date());
	}

	public String getFirmwareRevision() {
		return firmwareRevision;
	}

	/**
	 * Unlike the hardware and software revisions, this does not touch lastModified.
	 */
	void setFirmwareRevision(String firmwareRevision) {
		this.firmwareRevision = firmwareRevision;
	}

	public String getBLESystemID() {
		return BLESystemID;
	}

	void setBLESystemID(String BLESystemID) {
		this.BLESystemID = BLESystemID;
	}

	public int getMeasurementInterval() {
		return measurementInterval;
	}

	void setMeasurementInterval(int measurementInterval) {
		this.measurementInterval = measurementInterval;
	}

	public int getAlertInterval() {
		return alertInterval;
	}

	void setAlertInterval(int alertInterval) {
		this.alertInterval = alertInterval;
	}

	public double getHardwareHumidAlarmMax() {
		return hardwareHumidAlarmMax;
	}

	void setHardwareHumidAlarmMax(double hardwareHumidAlarmMax) {
		this.hardwareHumidAlarmMax = hardwareHumidAlarmMax;
	}

	public double getHardwareHumidAlarmMin() {
		return hardwareHumidAlarmMin;
	}

	void setHardwareHumidAlarmMin(double hardwareHumidAlarmMin) {
		this.hardwareHumidAlarmMin = hardwareHumidAlarmMin;
	}

	public double getHardwareTempAlarmMax() {
		return hardwareTempAlarmMax;
	}

	void setHardwareTempAlarmMax(double hardwareTempAlarmMax) {
		this.hardwareTempAlarmMax = hardwareTempAlarmMax;
	}

	public double getHardwareTempAlarmMin() {
		return hardwareTempAlarmMin;
	}

	void setHardwareTempAlarmMin(double hardwareTempAlarmMin) {
		this.hardwareTempAlarmMin = hardwareTempAlarmMin;
	}

	public AccelerometerMode getAccelerometerMode() {
		return accelerometerMode;
	}

	void setAccelerometerMode(AccelerometerMode accelerometerMode) {
		this.accelerometerMode = accelerometerMode;
	}

	public double getAccelerometerThreshold() {
		return accelerometerThreshold;
	}

	void setAccelerometerThreshold(double accelerometerThreshold) {
		this.accelerometerThreshold = accelerometerThreshold;
	}

	public AsConnectionRoutine getConnectionRoutine() {
		return connectionRoutine;
	}

	public void setConnectionRoutine(AsConnectionRoutine connectionRoutine) {
		this.connectionRoutine = connectionRoutine;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public boolean isReadingBuffers() {
		return readingBuffers;
	}

	public void setReadingBuffers(boolean readingBuffers) {
		this.readingBuffers = readingBuffers;
	}

	public boolean isReadingEnvironmentalBuffers() {
		return readingEnvironmentalBuffers;
	}

	public void setReadingEnvironmentalBuffers(boolean readingEnvironmentalBuffers) {
		this.readingEnvironmentalBuffers = readingEnvironmentalBuffers;
	}

	public boolean isReadingImpactBuffers() {
		return readingImpactBuffers;
	}

	public void setReadingImpactBuffers(boolean readingImpactBuffers) {
		this.readingImpactBuffers = readingImpactBuffers;
	}

	public boolean isReadingActivityBuffers() {
		return readingActivityBuffers;
	}

	public void setReadingActivityBuffers(boolean readingActivityBuffers) {
		this.readingActivityBuffers = readingActivityBuffers;
	}

	public boolean didFailLastBufferRead() {
		return failedLastBufferRead;
	}

	public void setFailedLastBufferRead(boolean failedLastBufferRead) {
		this.failedLastBufferRead = failedLastBufferRead;
	}

	void touch(){
        setLastUpdate(new Date());
    }

	/**
	 * Reads the serial from the advertisement before anything else, so the serial is updated even
	 * when the sensor data is too short to use.
	 */
	void updateDataFromAdvertisementData(ScanRecord advertisementData){
		// Values are carried in the manufacturer specific data
		if (BLEVersion.useNewCharacteristics) {
			String serial = AdvertisementCheck.getSerialNumber(advertisementData);

			if (serial != null) {
				serialNumber = serial;
			}

			// The new format uses only the first manufacturer-specific entry and needs at least 10
			// bytes.
			SparseArray<byte[]> manufactureArray = advertisementData.getManufacturerSpecificData();
			if (manufactureArray == null || manufactureArray.size() == 0) {
				return;
			}
			byte[] manufactureData;
			manufactureData = manufactureArray.get(manufactureArray.keyAt(0));
			if (manufactureData == null || manufactureData.length < 10) {
				return;
			}
			// Bytes 4 to 5 and 6 to 7 are little-endian with a signed high byte, for example
			// [4]=0xC4, [5]=0x09 gives 2500, which becomes 25.0 after division by 100; the first
			// pair is stored as humidity and the second as temperature.
			long battRaw = ((manufactureData[5] << 8) + (manufactureData[4] & 0xFF));
			long humidRaw = ((manufactureData[7] << 8) + (manufactureData[6] & 0xFF));
			setAdvertisementHumidity(Utils.roundNumber(battRaw / 100d));
			setAdvertisementTemperature(Utils.roundNumber(humidRaw / 100d));
			// Byte 8 is stored as the battery value and byte 9 as the error code.
			setAdvertisementBattery(manufactureData[8]);
			setErrorCode(manufactureData[9]);

		} else {

			String serial = AdvertisementCheck.getSerialNumber(advertisementData);

			if (serial != null) {
				serialNumber = serial;
			}

			// The old format reads battery and environmental data from two separate service-data
			// entries keyed by service UUID.
			Map<ParcelUuid, byte[]> serviceData = advertisementData.getServiceData();

			byte[] batteryData = null;
			byte[] environmentalData = null;
			if (serviceData != null) {
				batteryData = serviceData.get(ParcelUuid.fromString(BLEDefinitions.ASBatteryServiceUUID));
				environmentalData = serviceData.get(ParcelUuid.fromString(BLEDefinitions.ASServiceUUID));
			}

			if (batteryData != null && batteryData.length > 0) {
			    setAdvertisementBattery(batteryData[0]);
			}
			if (environmentalData != null) {
				// Any length other than 3 or 6 leaves the humidity, temperature and error code
				// unchanged.
				if (environmentalData.length == 3) {
				    // Whole-number values
					setAdvertisementHumidity(environmentalData[0]);
					setAdvertisementTemperature(environmentalData[1]);
					setErrorCode(environmentalData[2]);
				} else if (environmentalData.length == 6) {
				    // Values in hundredths, big-endian
					long humidRaw = ((environmentalData[0] << 8) + (environmentalData[1] & 0xFF));
					long tempRaw = ((environmentalData[2] << 8) + (environmentalData[3] & 0xFF));
					setAdvertisementHumidity(Utils.roundNumber(humidRaw / 100d));
					setAdvertisementTemperature(Utils.roundNumber(tempRaw / 100d));
					setErrorCode(environmentalData[4]);
					setAdvertisementBattery(environmentalData[5]);
				}
			}
		}
	}

	/**
	 * True when the software revision is 3.0.0 or later on its shared segments; a missing or
	 * unparsable revision gives false.
	 */
	public boolean isVersion3(){
		String version = getSoftwareRevision();
		boolean retval = false;
		if(version != null){
			try{
				if(compareVersions(version, "3.0.0") >= 0)
					retval = true;
			}
			catch(DeviceNotifyException.VersionUnknown ignored){ }
		}
		return retval;
	}

    public boolean isVersion1(){
        String version = getSoftwareRevision();
        boolean retval = false;
        if(version != null){
            try{
                if (compareVersions(version, "1.0.0") == 0)
                    retval = true;
            }
            catch(DeviceNotifyException.VersionUnknown ignored){ }
        }
        return retval;
    }

	/**
	 * Returns 1, -1 or 0 by comparing numeric dot-separated segments up to the shorter length, so
	 * "3.1.0" vs "3.0.0" gives 1 and "3.0" vs "3.0.1" gives 0. A null first argument counts as
	 * greater and a null second as smaller. A non-numeric segment is logged and rethrown as
	 * VersionUnknown.
	 */
	@SuppressWarnings("WeakerAccess")
	public static int compareVersions(String a, String b) throws DeviceNotifyException.VersionUnknown {
		if (a == null)
			return 1;
		if (b == null)
			return -1;
		try{
			String[] aStrings = a.split(Pattern.quote("."));
			String[] bStrings = b.split(Pattern.quote("."));
			int minLength = Math.min(aStrings.length, bStrings.length);
			for (int i = 0; i < minLength; i++) {
				int aInt = Integer.parseInt(aStrings[i].trim());
				int bInt = Integer.parseInt(bStrings[i].trim());

				if (aInt > bInt)
					return 1;
				if (aInt < bInt)
					return -1;
			}
		}catch (Exception e){
			BSLog("Error comparing version " + a + " with version " + b, e);
			throw new DeviceNotifyException.VersionUnknown(e);
		}
		return 0;
	}

	public DeviceUpgradeStateEnum isUpgradeAvailable() {
		return getSensorUpgradeController().isUpgradeAvailable();
	}

	/**
	 * Returns null when an upgrade may start, or else a message. Checks run in order and each
	 * failing one overwrites the message, so the last failure wins; a low battery, for example,
	 * hides "Not connected to sensor".
	 */
	public String isReadyForUpgrade() {
		String errString = null;
		if (isUpgradeAvailable() == DeviceUpgradeStateEnum.DEVICE_UPGRADE_STATE_NONE) {
			errString = "Upgrade not available for this sensor";
		}
		if (SystemManager.shared().getBLEManager() == null) {
			errString = "Bluetooth is not available on this device";
		} else if (!SystemManager.shared().getBLEManager().isBluetoothOn()) {
			errString = "Bluetooth is disabled";
		} else if (getBLEState() != BLEState.BLE_STATE_CONNECTED) {
			errString = "Not connected to sensor";
		}

		// With no battery data this compares 20 < 20, which passes.
		if (getCurrentBatteryLevel() < MIN_BATTERY_LEVEL_FOR_UPGRADE) {
			errString = "Sensor battery must be above " + MIN_BATTERY_LEVEL_FOR_UPGRADE + "%. Currently it's " + getCurrentBatteryLevel() + "%";
		}
		// Only while booting into OTAU mode does the controller confirm that the sensor really
		// reached boot mode.
		if (getSensorUpgradeOptions() != null && getSensorUpgradeOptions().getCurrentSensorUpgradeState() == SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_BOOTING_INTO_OTAU_MODE) {
			if (getSensorUpgradeController() != null) {
				if (!getSensorUpgradeController().confirmBootMode(this)) {
					errString = "Sensor not in Boot mode";
				}
			}
		}

		return errString;
	}

	/**
	 * Takes the last stored battery point as the current level and casts it to BatteryDataPoint;
	 * it falls back to the threshold itself when no container or data exists.
	 */
	private int getCurrentBatteryLevel() {
		int batteryLevel = MIN_BATTERY_LEVEL_FOR_UPGRADE;
		if (container != null &&
				container.getBatteryData() != null &&
				container.getBatteryData().size() > 0) {

			DataPoint.BatteryDataPoint point = (DataPoint.BatteryDataPoint) container.getBatteryData().get(container.getBatteryData().size() - 1);
			batteryLevel = point.getScaledBattery();
		}
		return batteryLevel;
	}

	/**
	 * Forces the booting-into-OTAU state, applies user keys from the given string, and switches to
	 * OTAU mode. The getters create the controller and options when missing, so the set calls
	 * store those same objects back.
	 */
	public void recoverSensorUpgrade(String deviceAddress, String userKeyString) {
		SensorUpgradeController newController = getSensorUpgradeController();
		SensorUpgradeOptions options = getSensorUpgradeOptions();
		options.setCurrentSensorUpgradeState(SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_BOOTING_INTO_OTAU_MODE);
		newController.setUserKeysFromDeepLink(options, userKeyString);
		setSensorUpgradeController(newController);
		setSensorUpgradeOptions(options);
		setConnectionMode(ConnectionMode.CONNECTION_MODE_OTAU);

		// Saving before reconnecting means that even after a restart, fixTransients sees a
		// non-UNKNOWN state and comes back in OTAU mode.
		SystemManager.shared().getDeviceManager().saveDevices();

		// Only a live connection is restarted; otherwise the next connect uses the OTAU mode set
		// above.
		if (getBLEState() == BLEState.BLE_STATE_CONNECTED) {
			SystemManager.shared().getBLEManager().disconnectFromDevice(this, "Detected deep link, restarting connection into OTAU mode");
            SystemManager.shared().getBLEManager().connectToDevice(this, ConnectionMode.CONNECTION_MODE_OTAU);
        }
    }

    /**
     * A null callback returns silently. When isReadyForUpgrade reports a problem, its message is
     * thrown. Registration mode is left as is; only the default mode is switched to OTAU.
     */
    public void beginSensorUpgrade(ClientCallback callback) throws DeviceNotReadyForUpgradeException {
		if (callback == null) {
			return;
		}
		String errString = isReadyForUpgrade();
		if (errString != null) {
			throw new DeviceNotReadyForUpgradeException(errString);
		}
        getSensorUpgradeOptions().setClientCallback(callback);
        if (connectionMode == ConnectionMode.CONNECTION_MODE_DEFAULT) {
            connectionMode = ConnectionMode.CONNECTION_MODE_OTAU;
        }
        // Once the mode is OTAU the first test is true, so the choice between resuming and
        // starting fresh rests on whether the saved state is UNKNOWN.
        if (isInOverTheAirUpdateMode() && getSensorUpgradeOptions().getCurrentSensorUpgradeState() != SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_UNKNOWN) {
            getSensorUpgradeController().resumeUpgradeDevice();
        } else {
            getSensorUpgradeController().upgradeDevice();
        }
    }

    /**
     * Lazily builds the controller with the options object, which getSensorUpgradeOptions also
     * creates on demand, so this never returns null.
     */
    public SensorUpgradeController getSensorUpgradeController() {
        if (sensorUpgradeController == null) {
            sensorUpgradeController = new SensorUpgradeController(this, getSensorUpgradeOptions());
        }
        return sensorUpgradeController;
    }

    public void setSensorUpgradeController(SensorUpgradeController sensorUpgradeController) {
		this.sensorUpgradeController = sensorUpgradeController;
	}

	/**
	 * True while connected in OTAU mode or whenever a saved upgrade state exists; calling it
	 * creates the options object if none exists.
	 */
	public boolean isInOverTheAirUpdateMode() {
	    return getConnectionMode() == ConnectionMode.CONNECTION_MODE_OTAU ||
                getSensorUpgradeOptions().getCurrentSensorUpgradeState() != SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_UNKNOWN;
    }

	/**
	 * GATT events reach the upgrade logic only after a controller exists; this method does not
	 * create one, so earlier events are dropped.
	 */
	public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
		if (sensorUpgradeController != null) {
			sensorUpgradeController.onCharacteristicRead(characteristic, status);
		}
	}

	public void onCharacteristicUpdate(BluetoothGattCharacteristic characteristic) {
		if (sensorUpgradeController != null) {
		    sensorUpgradeController.onCharacteristicUpdate(characteristic);
        }
	}

    public SensorUpgradeOptions getSensorUpgradeOptions() {
		if (sensorUpgradeOptions == null) {
			sensorUpgradeOptions = new SensorUpgradeOptions();
		}
		return sensorUpgradeOptions;
    }

	public void setSensorUpgradeOptions(SensorUpgradeOptions options) {
		sensorUpgradeOptions = options;
	}

	public boolean isRestartingConnection() {
		return restartingConnection;
	}

	public void setRestartingConnection(boolean restartingConnection) {
		this.restartingConnection = restartingConnection;
	}

	/**
	 * Ensures a controller exists and fills the options MAC address only when it is null or empty,
	 * so an address already stored is kept.
	 */
	public void resumeUpgrade(String deviceAddress) {
		if (sensorUpgradeController == null) {
		    setSensorUpgradeController(new SensorUpgradeController(this, getSensorUpgradeOptions()));
        }
        if (getSensorUpgradeOptions().getMacAddress() == null || getSensorUpgradeOptions().getMacAddress().isEmpty()) {
            getSensorUpgradeOptions().setMacAddress(deviceAddress);
        }
	}

	public boolean pendingBootMode() {
		return getSensorUpgradeOptions().getCurrentSensorUpgradeState() == SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_BOOTING_INTO_OTAU_MODE;
	}

	public boolean pendingApplicationMode() {
		return getSensorUpgradeOptions().getCurrentSensorUpgradeState() == SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_BOOTING_INTO_APPLICATION_MODE;
	}

    /**
     * Writes a fixed 8-byte value through the registration write, and the outcome is reported to
     * the callback.
     */
    public void isLinkable(Callback callback) {
        byte bytes[] = new byte[] {0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8};

        getWriteController().writeRegistration(bytes, callback);
    }

    public enum DeviceUpgradeStateEnum {
        DEVICE_UPGRADE_STATE_NONE,
        DEVICE_UPGRADE_STATE_AVAILABLE,
        DEVICE_UPGRADE_STATE_REQUIRED
    }

    public enum DeviceType {
		DEVICE_TYPE_UNKNOWN,
		DEVICE_TYPE_SOFTWARE,
		DEVICE_TYPE_TAYLOR,
		DEVICE_TYPE_ALMERO,
		DEVICE_TYPE_TKL,
		DEVICE_TYPE_RALROVO
	}

	public enum BLEState{
		BLE_STATE_DISCONNECTED,
		BLE_STATE_CONNECTING,
		BLE_STATE_CONNECTED,
		BLE_STATE_DISCONNECTING
	}

	/**
	 * Parses before storing: invalid JSON throws before either field changes, while null or empty
	 * clears fullMetadata.
	 */
	private void setMetadataString(String string) throws JSONException {
		if(string != null && string.length() > 0) {
			setFullMetadata(new JSONObject(string));
		}
		else {
			setFullMetadata(null);
		}
		this.metadataString = string;
	}

	JSONObject getFullMetadata() {
		return fullMetadata;
	}

	void setFullMetadata(JSONObject fullMetadata) {
		this.fullMetadata = fullMetadata;
	}

	/**
	 * Returns this app's block, keyed by the package name, from the shared metadata; a missing
	 * key, a non-object value (including a stored JSON null) or missing metadata gives null.
	 */
	public JSONObject getMetadata() {
		final String appId = SystemManager.shared().getConfig().getContext().getPackageName();
		JSONObject appJson = null;
		try {
			appJson = getFullMetadata()!=null ? getFullMetadata().getJSONObject(appId) : null;
		} catch (JSONException je) {
			BSLog("getMetadata", je);
			// swallow and return null
		}
		return appJson;
	}

	/**
	 * Stores this app's block under its package name, keeping other apps' keys, and mirrors the
	 * result into metadataString so both serialization and Gson carry it.
	 */
	public void setMetadata(JSONObject metadata) {
		final String appId = SystemManager.shared().getConfig().getContext().getPackageName();

        // Create full metadata if it doesn't exist yet
        if (getFullMetadata() == null) {
            setFullMetadata(new JSONObject());
        }

        // A null argument is stored as JSON null, so the key stays present but getMetadata then
        // returns null.
        final Object jsonData = metadata == null ? org.json.JSONObject.NULL : metadata;
        try {
            JSONObject fullMetadata = getFullMetadata();
            fullMetadata.put(appId, jsonData);
			setFullMetadata(fullMetadata);
			this.metadataString = getFullMetadata().toString();
			// Metadata edits count as modifications, which makes the local copy win the next
			// syncDevice comparison when it is not older than the cloud copy.
			setLastModified(new Date());
		} catch (JSONException je) {
			BSLog("Could not set metadata", je);
			// swallow
		}
	}

	/**
	 * Re-parses the persisted string into fullMetadata; used after Java or Gson deserialization,
	 * where fullMetadata is not restored.
	 */
	void updateMetadataFromMetadataString() throws JSONException {
		setMetadataString(metadataString);
	}

	/* Online synchronization */

	public void syncDevice(final Callback callback) {
		// Syncing needs a container; without one, the callback gets an exception and no request is
		// made.
		if(container == null) {
			if(callback!=null) callback.onFailure( new Exception("Device container is NULL!"));
			return;
		}
		DeviceService service = ServiceGenerator.createService(DeviceService.class);
		final Device localDevice = this;
        final String serialNumber = this.getSerialNumber();

		// The GET runs asynchronously and the callback fires from the response handler; this
		// device object is updated in place.
		Call<Device> call = service.get(serialNumber);

		call.enqueue(new retrofit2.Callback<Device>() {
			@Override
			public void onResponse(Call<Device> call, Response<Device> response) {
				// A remote copy with no lastModified is treated as having no cloud record, so the
				// local device is uploaded, after adopting any non-empty cloud metadata string on
				// the first sync.
				if (response.isSuccessful()) {
					Device remoteDevice = response.body();
					try {
						remoteDevice.updateMetadataFromMetadataString();
					} catch (JSONException jsone) {
						jsone.printStackTrace();
					}
					// No lastModified in the cloud means it has no record. On the first sync the
					// cloud metadata string, if not empty, is adopted before the upload.
					if(remoteDevice.getLastModified() == null) {
						// there is nothing out on the cloud, but could there be params on the metadata string?
						if(!localDevice.syncedForFirstTime && remoteDevice.metadataString != null && remoteDevice.metadataString.length() > 0) {
							// at least we save the metadata string
							try {
								localDevice.metadataString = remoteDevice.metadataString;
								localDevice.updateMetadataFromMetadataString();
							} catch (JSONException jsone) {
								// swallow
							}
						}
						// saving local metadata
						localDevice.saveDeviceToCloud();
					} else {
						// we both have metadata
						if(localDevice.equals(remoteDevice)) {
							// the same device
							setLastModified(remoteDevice.getLastModified());
						} else {
							// The local copy wins when its lastModified is equal to or later than
							// the cloud one; on the first sync the cloud metadata string still
							// replaces the local one before the upload. A null local date lets the
							// cloud copy win.
							if (localDevice.getLastModified()!=null && !localDevice.getLastModified().before(remoteDevice.getLastModified())) {
								// the local copy is at least as recent as the cloud one, so we save it
								if(!localDevice.syncedForFirstTime) {
									// at least we save the metadata string
									try {
										localDevice.metadataString = remoteDevice.metadataString;
										localDevice.updateMetadataFromMetadataString();
									} catch (JSONException jsone) {
										// swallow
									}
								}

								localDevice.saveDeviceToCloud();

							} else {
								// the cloud has newer information, take it over
								copyFromDevice(remoteDevice);
							}
						}
					}
					// we've done a successful synchronization
					localDevice.syncedForFirstTime = true;

					// Success is reported only after the whole comparison, including any queued
					// upload, has been set in motion; the upload's own result is not awaited.
					if(callback != null)
						callback.onSuccess();

				} else {
					// A non-success HTTP status reaches the callback as a failure with a null
					// throwable.
					BSLog("Failed to get device from server: " + serialNumber + " " + response.message());
					if(callback != null)
						callback.onFailure(null);
				}
			}

			@Override
			public void onFailure(Call<Device> call, Throwable t) {
				BSLog("Failed to get device from server: " + serialNumber + " " + t.getMessage());
				if(callback != null)
					callback.onFailure(t);
			}
		});
	}

	private void copyFromDevice(Device device) {
		// copies from another device, normally one retrieved from the cloud
		try {
			// The metadata is parsed twice here, once by setMetadataString and again by
			// updateMetadataFromMetadataString.
			setMetadataString(device.metadataString);
			updateMetadataFromMetadataString();
			// The cloud date is taken as is, and the revisions are then assigned straight to the
			// fields, because their setters would overwrite this date with the current time.
			setLastModified(device.getLastModified());
            // Update device hardware version and software version if needed
            if(this.getHardwareRevision() == null)
                this.hardwareRevision = device.hardwareRevision;
            if(this.getSoftwareRevision() == null)
                this.softwareRevision = device.softwareRevision;
		} catch (JSONException e) {
			BSLog("Error copying device metadata", e);
		}
	}

    /* Save device to Cloud */
	public void saveDeviceToCloud() {

		// Fire-and-forget POST of a DeviceBody built from this device under its serial number;
		// both success and failure are only logged, and no caller is notified.
		DeviceService service = ServiceGenerator.createService(DeviceService.class);

		DeviceBody body = new DeviceBody(this);

        Call<Device> call = service.post(this.getSerialNumber(), body);

		call.enqueue(new retrofit2.Callback<Device>() {
			@Override
			public void onResponse(Call<Device> call, Response<Device> response) {
				if (response.isSuccessful()) {
                    BSLog("updated device data on the cloud");
				} else {
					BSLog("Failed to post device to server: " + response.message());
				}
			}

			@Override
			public void onFailure(Call<Device> call, Throwable t) {
				BSLog("Failed to post device to server: "  + t.getMessage());
			}
		});
	}
}
