/*
 * Runs an over-the-air firmware upgrade for one Bluetooth LE sensor as a chain of asynchronous
 * GATT reads and writes. Each success callback starts the next step, and each final failure
 * reports through onUpgradeFailure. The current stage lives in SensorUpgradeOptions and is saved
 * with the device list on every change, so resumeUpgradeDevice and upgradeDevice can pick up again
 * after a disconnect. Cs-key replies arrive through onCharacteristicUpdate, which dispatches on
 * the request type recorded just before each request was written. In application mode it reads the
 * build id, MAC address, crystal trim and user keys, then reboots the sensor into boot mode; after
 * reconnection, signalled by a local broadcast, it rereads these values, merges the collected keys
 * into a bundled image and writes it in 20-byte chunks before rebooting into application mode and
 * reading back the software revision.
 */
package ralrovo;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrovo.app.R;

import ralrovo.exception.DeviceNotifyException;
import ralrovo.exception.IncorrectImageException;

import com.amazonaws.util.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds per-upgrade counters (mProgressing, mSentNum, totalProgress) that resumeUpgradeDevice
 * resets. The firmwareVersions and stageProgress tables are static and rebuilt by every
 * constructor, so all instances share the tables of the most recently constructed controller.
 */
public class SensorUpgradeController {

    /**
     * Attempt count handed to ThreadServices.retryOnFailure for each retried step. Each failed
     * attempt before the limit is logged and retried, and the last one ends in onUpgradeFailure.
     */
    public static final int EXECUTE_RETRY_ATTEMPTS = 5;
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_SCAN_DEVICES = 2;
    private static final int REQUEST_CHOOSE_IMAGE_FILE = 3;
    private static final int MESSAGE_UNKNOWN = -1;
    private static final int DEFAULT_CS_VERSION = 0x00;
    private static final int MAX_CS_KEY_NUMBER = 100;
    /**
     * Cs key definitions (id, name, offset, length) parsed from the raw cskey_db XML resource.
     * They are looked up by id to build cs-key read requests and to shape the values appended to
     * the merged list.
     */
    private ArrayList<CskeyItem> cskeyList;
    /**
     * Maps each supported device type to its target version string and raw image resource; a type
     * missing here is reported as having no upgrade.
     */
    private static Map<Device.DeviceType, SensorUpgradeData> firmwareVersions;
    /**
     * Divisor per stage for getStagePercent: the steps reported in a stage are divided by this
     * count, so seven updateClient(1) calls in PREPARING_BOOT_MODE add up to that stage's full
     * weight.
     */
    private static Map<SensorUpgradeOptions.SensorUpgradeStateEnum, Integer> stageProgress;
    private SensorUpgradeOptions sensorUpgradeOptions;
    private Device device;
    /**
     * Set on the first image load. Once non-null it makes MergeCsKeysToImage skip loading, which
     * is how later runs of that task only report progress.
     */
    private Resources resources;
    /**
     * Byte offset in mImageData of the next chunk to send; reaching mImageData.length ends the
     * write loop.
     */
    private int mProgressing = 0;
    /**
     * While true, sendNextImageChunk neither writes a chunk nor finishes the transfer.
     */
    private boolean isDownloadpaused = false;
    /**
     * Length of the chunk the sensor last acknowledged, added to mProgressing by increment.
     */
    private int mSentNum = 0;
    /**
     * Firmware image with the cs keys merged in, built by setImageData and read chunk by chunk by
     * writeBytesToTarget.
     */
    private byte[] mImageData;
    private boolean isAesEncryptionEnabled = false;
    private boolean mIsCancelDownload = false;
    /**
     * Largest chunk passed to one writeOTAUData call; the final chunk may be shorter.
     */
    static final int DATA_LENGTH = 20;
    // placeholder key
    static byte[] mSharedSecretKeySdk = new byte[16];
    /**
     * Guards the read-modify-write of totalProgress in getStagePercent so two progress reports
     * cannot lose an addition.
     */
    private Object progressLock = new Object();
    /**
     * Running progress fraction passed to the client. Resume seeds it with the summed weights of
     * the stages already done.
     */
    private double totalProgress = 0;


    /**
     * Options must be set before initialize, because initialize reads them to make sure a merged
     * cs key list exists.
     */
    public SensorUpgradeController(Device device, SensorUpgradeOptions options){
        setDevice(device);
        setSensorUpgradeOptions(options);
        initialize();
    }

    public SensorUpgradeOptions getSensorUpgradeOptions() {
        return sensorUpgradeOptions;
    }

    public void setSensorUpgradeOptions(SensorUpgradeOptions sensorUpgradeOptions) {
        this.sensorUpgradeOptions = sensorUpgradeOptions;
    }

    public SensorUpgradeOptions.SensorUpgradeStateEnum getCurrentSensorUpgradeState() {
        // Reads under the options object's monitor, the same one setCurrentSensorUpgradeState
        // locks for writes.
        synchronized (sensorUpgradeOptions) {
            return sensorUpgradeOptions.getCurrentSensorUpgradeState();
        }
    }

    /**
     * Takes user keys as a hex string such as "0a0b-0c0d". Dashes are removed, the bytes are
     * converted by hexStringToByteArray (which swaps each byte pair), and the result is appended
     * to this controller's merged list under the user-key id. The given options keep the dashless
     * text, which lets onCharacteristicUpdate skip the user-key read after the encryption root. A
     * null or empty string is only logged.
     */
    public void setUserKeysFromDeepLink(SensorUpgradeOptions options, String keysString) {
        if (keysString != null && !keysString.isEmpty()) {
            keysString = keysString.replace("-", "");
            byte[] userKeysData = hexStringToByteArray(keysString);

            setMergedCskeyValue(ReadCsBlockState.READ_CS_BLOCK_USER_KEYS.valueOf(), userKeysData);
            options.setUserKeys(keysString);
        }else{
            Log.BSLog("setUserKeysFromDeepLink was called but the userKeys are the wrong format." +
                    " keys: " + keysString);
        }
    }

    /**
     * Parses two hex digits per byte, then swaps each pair of adjacent bytes. For "0a0b0c0d" the
     * first loop gives {0x0a,0x0b,0x0c,0x0d} and the result is {0x0b,0x0a,0x0d,0x0c}. Digits are
     * read case-insensitively by Character.digit.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The high digit is shifted into the upper four bits and the low digit is added below
            // it; "0a" becomes 0x0a.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }

        // Even positions take the following byte and odd positions the preceding one, so bytes are
        // exchanged in pairs.
        byte[] byteArray = new byte[len / 2];
        for (int j = 0; j < data.length; j++) {
            if (j % 2 == 0) {
                byteArray[j] = data[j+1];
            } else {
                byteArray[j] = data[j-1];
            }
        }

        return byteArray;
    }


    /**
     * Rebuilds the static firmware and stage tables, loads the cs key definitions, and ensures the
     * merged cs key list is non-null so that setMergedCskeyValue and setImageData can add to it
     * and take its size.
     */
    private void initialize(){
        firmwareVersions = new HashMap<>();
        firmwareVersions.put(Device.DeviceType.DEVICE_TYPE_RALROVO,
                new SensorUpgradeData("3.0.2", R.raw.ralrovo302));
        firmwareVersions.put(Device.DeviceType.DEVICE_TYPE_ALMERO,
                new SensorUpgradeData("3.0.2", R.raw.humiditrak302));
        firmwareVersions.put(Device.DeviceType.DEVICE_TYPE_TKL,
                new SensorUpgradeData("3.0.2", R.raw.tkl302));
        firmwareVersions.put(Device.DeviceType.DEVICE_TYPE_TAYLOR,
                new SensorUpgradeData("3.0.3", R.raw.taylor303));

        // Each value is the divisor that getStagePercent applies to steps reported while that
        // stage is current.
        stageProgress = new HashMap<>();
        stageProgress.put(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_PREPARING_BOOT_MODE, 7);
        stageProgress.put(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_BOOTING_INTO_OTAU_MODE, 4);
        stageProgress.put(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_PREPARING_IMAGE_WRITE, 6);
        //Replaced with the image length once the first chunk of mImageData is written
        stageProgress.put(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_WRITING_IMAGE, 20000);
        stageProgress.put(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_BOOTING_INTO_APPLICATION_MODE, 1);
        stageProgress.put(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_CHECKING_OTAU, 1);

        loadCSKeys();
        // The merged list may already hold keys from earlier steps when the options come from a
        // saved device; it is created only when absent.
        if(getSensorUpgradeOptions().getmMergedCsKeyList() == null){
            getSensorUpgradeOptions().setmMergedCsKeyList(new ArrayList<CskeyItem>());
        }
    }

    public ArrayList<CskeyItem> getCskeyList() {
        return cskeyList;
    }

    /**
     * Finds the cs key definition with the given id and appends a copy that carries csValue to the
     * merged list. Repeated calls for one id append further entries instead of replacing. An
     * unknown id adds nothing. An exception, such as a null csValue or one longer than the new
     * item's value array, is caught and logged, and the upgrade flow goes on.
     */
    private void setMergedCskeyValue(int id, byte[] csValue) {
        ArrayList<CskeyItem> cskeyItems = getCskeyList();
        if(cskeyItems!=null){
            try{
                for(CskeyItem item : cskeyItems){
                    if(item.id == id){
                        // A fresh item per call leaves the shared definition in cskeyList
                        // unchanged.
                        CskeyItem newItem = new CskeyItem(item.name, item.id, item.offset, item.length);
                        System.arraycopy(csValue, 0, newItem.value, 0, csValue.length);
                        addMergedCskeyItem(newItem);
                        break;
                    }
                }
            }catch(Exception e){
                android.util.Log.w("OtaUpdateActivity", "Reading CS Block throw exception!");
            }
        }
    }

    public void addMergedCskeyItem(CskeyItem newItem) {
        getSensorUpgradeOptions().getmMergedCsKeyList().add(newItem);
    }

    /**
     * Parses the definitions once. On an I/O or XML error it logs and leaves cskeyList null, and
     * getCSKey tries again on demand.
     */
    private void loadCSKeys(){
        if(cskeyList == null) {
            try{
                CsKeyXmlParser parser = new CsKeyXmlParser();
                Resources xmlResource = SystemManager.shared().getConfig().getContext()
                        .getResources();
                // The stream is opened from the application context's resources, not from the
                // resources field used for the image.
                InputStream is = xmlResource.openRawResource(R.raw.cskey_db);

                if (is != null) {
                    cskeyList = (ArrayList<CskeyItem>) parser.parse(is, 0);
                }
            }
            catch (IOException e){
                Log.BSLog("Error loading cs key array", e);
            }
            catch (XmlPullParserException e){
                Log.BSLog("Error loading cs key array", e);
            }
        }
    }

    /**
     * Returns REQUIRED when the sensor is already in OTA update mode, and AVAILABLE when its
     * revision compares lower than the table's target. In every other case it returns NONE: OTA
     * updates disabled in config, no cloud user or an ineligible one, an unsupported type, or a
     * revision that cannot be compared.
     */
    public Device.DeviceUpgradeStateEnum isUpgradeAvailable() {
        if(getDevice() != null &&
                SystemManager.shared().getConfig().isEnableOverTheAirUpdate() &&
                SystemManager.shared().getCloud().getUser() != null &&
                SystemManager.shared().getCloud().getUser().getEligibleForUpgrade()) {
            // The OTA-mode check comes before any version lookup, so it wins whatever the stored
            // revision is.
            if(getDevice().isInOverTheAirUpdateMode()){
                return Device.DeviceUpgradeStateEnum.DEVICE_UPGRADE_STATE_REQUIRED;
            }
            Device.DeviceType type = device.getType();
            if(firmwareVersions.containsKey(type)) {
                SensorUpgradeData sUData = firmwareVersions.get(type);
                try {
                    // A negative comparison means the sensor is older than the target, e.g.
                    // "3.0.1" against "3.0.2"; equal or newer falls through to NONE.
                    if (Device.compareVersions(device.getSoftwareRevision(), sUData.getLatestVersion()) < 0) {
                        return Device.DeviceUpgradeStateEnum.DEVICE_UPGRADE_STATE_AVAILABLE;
                    }
                }
                catch (DeviceNotifyException.VersionUnknown ex){
                    return Device.DeviceUpgradeStateEnum.DEVICE_UPGRADE_STATE_NONE;
                }
            }
            else{
                Log.BSLog("Unsupported sensor type for firmware update. Sensor type: " + type);
            }
        }

        return Device.DeviceUpgradeStateEnum.DEVICE_UPGRADE_STATE_NONE;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Gives the target version for the device type, or the literal "Unsupported" for a type
     * missing from firmwareVersions. It feeds the start and resume log lines.
     */
    public String getLatestVersionName(){
        String latestVersion;
        if(firmwareVersions.containsKey(getDevice().getType())){
            latestVersion = firmwareVersions.get(getDevice().getType()).getLatestVersion();
        }else{
            Log.BSLog("Unsupported sensor type for firmware update. Sensor type: " + getDevice().getType());
            latestVersion = "Unsupported";
        }

        return latestVersion;
    }

    /**
     * Resets the counters and restarts from a stage that can run again. Early stages start over
     * through upgradeDevice, all three boot-mode stages go back to boot detection, and the two
     * final stages only verify. The progress seeds are sums of the getStagePercent weights: .12 =
     * .05 + .05 + .02, and .82 adds the .7 of image writing. A state not listed does nothing.
     */
    public void resumeUpgradeDevice(){
        totalProgress = 0;
        mSentNum = 0;
        mProgressing = 0;

        Log.BSLog("Resuming device upgrade. device " + device.getSerialNumber() +
                " from version: " + device.getSoftwareRevision() +
                " to version: " + getLatestVersionName());

        Context context = SystemManager.shared().getConfig().getContext();

        switch(getCurrentSensorUpgradeState()){
            case SENSOR_UPGRADE_STATE_UNKNOWN:
            case SENSOR_UPGRADE_STATE_PREPARING_BOOT_MODE:
                // Resetting to UNKNOWN makes upgradeDevice take its start branch, which registers
                // the boot-mode receiver and reads the OTAU version again.
                setCurrentSensorUpgradeState(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_UNKNOWN);
                upgradeDevice();
                break;
            case SENSOR_UPGRADE_STATE_BOOTING_INTO_OTAU_MODE:
            case SENSOR_UPGRADE_STATE_PREPARING_IMAGE_WRITE:
            case SENSOR_UPGRADE_STATE_WRITING_IMAGE:
                // This stage has to be set first because onBootModeDetected acts only in
                // BOOTING_INTO_OTAU_MODE. Image writing starts again at offset 0, since
                // mProgressing was just reset.
                setCurrentSensorUpgradeState(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_BOOTING_INTO_OTAU_MODE);
                totalProgress = .12f;
                onBootModeDetected(device);
                break;
            case SENSOR_UPGRADE_STATE_BOOTING_INTO_APPLICATION_MODE:
            case SENSOR_UPGRADE_STATE_CHECKING_OTAU:
                // verifyUpgrade moves the stage on to CHECKING_OTAU itself.
                totalProgress = .82f;
                verifyUpgrade();
                break;
        }
    }

    /**
     * Continues from the stored stage without resetting counters. UNKNOWN starts the
     * application-mode reads, and PREPARING_BOOT_MODE only re-arms the boot-mode receiver. The
     * boot-mode stages re-enter at boot detection or the boot-mode version read, and the last two
     * stages verify.
     */
    public void upgradeDevice(){
        Context context = SystemManager.shared().getConfig().getContext();
        switch(getCurrentSensorUpgradeState()){
            case SENSOR_UPGRADE_STATE_UNKNOWN:
                totalProgress = 0;
                Log.BSLog("Starting device upgrade. device " + device.getSerialNumber() +
                                " from version: " + device.getSoftwareRevision() +
                                " to version: " + getLatestVersionName());
                // The receiver is registered before the reads start, so the boot-mode broadcast
                // sent after the sensor reboots reaches onBootModeDetected.
                LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                        new IntentFilter(BroadcastActions.DEVICE_OTAU_BOOT_MODE_DETECTED));
                readOTUVersion(getSensorUpgradeOptions());
                break;
            case SENSOR_UPGRADE_STATE_PREPARING_BOOT_MODE:
                // Unregistering first keeps a single registration of mMessageReceiver.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
                LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                        new IntentFilter(BroadcastActions.DEVICE_OTAU_BOOT_MODE_DETECTED));
                break;
            case SENSOR_UPGRADE_STATE_BOOTING_INTO_OTAU_MODE:
                onBootModeDetected(device);
                break;
            case SENSOR_UPGRADE_STATE_PREPARING_IMAGE_WRITE:
                // Uses the options stored on the device rather than this controller's field.
                readOTAUVersionBootMode(device.getSensorUpgradeOptions());
                break;
            case SENSOR_UPGRADE_STATE_BOOTING_INTO_APPLICATION_MODE:
            case SENSOR_UPGRADE_STATE_CHECKING_OTAU:
                verifyUpgrade();
                break;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //-----------------------SENSOR CALLBACKS------------------------------//
    /////////////////////////////////////////////////////////////////////////
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic,
                                     int status){
        // A null characteristic is ignored.
        if(characteristic != null) {
            byte[] data = characteristic.getValue();
            Log.BSLog("ON-CHARACTERISTIC-READ: characteristic: " + characteristic.getUuid().toString()
                    + " value: " + data);
            if( !characteristic.getUuid().toString().equals("00001011-d102-11e1-9b23-00025b00a5a5")  &&  //OTAU version
                    !characteristic.getUuid().toString().equals("00001014-d102-11e1-9b23-00025b00a5a5")  &&  //Data transfer
                    !characteristic.getUuid().toString().equals(BLEDefinitions.ASOTAUControlTransferCharacteristicUUID)  &&  //Transfer control
                    !characteristic.getUuid().toString().equals(BLEDefinitions.ASSoftwareRevCharactUUID)) {     //Software revision
                //reads of the characteristics above are handled by their own callbacks; anything else is handled like an update.
                onCharacteristicUpdate(characteristic);
            }
        }
    }

/**
 * Cs-key replies arrive here. The next request depends on the request type recorded before the
 * last write. In application mode the chain is BUILD_ID, then MAC_ADDRESS (id 1), then
 * CRYSTAL_TRIM (id 2), then USER_KEY (id 4). Each value is also appended to the merged cs key
 * list. With no recorded request type, nothing happens.
 */
public void onCharacteristicUpdate(BluetoothGattCharacteristic characteristic){
        if(characteristic != null) {
            byte[] data = characteristic.getValue();
            Log.BSLog("ON-CHARACTERISTIC-UPDATE: characteristic: " + characteristic.getUuid().toString()
                    + " value: " + data);
            SensorUpgradeOptions options = getDevice().getSensorUpgradeOptions();
            if(options.getLastRequestType() != null) {
                switch (options.getLastRequestType()) {
                    case SENSOR_KEY_REQUEST_TYPE_UNKNOWN:
                        break;
                    case SENSOR_KEY_REQUEST_TYPE_BUILD_ID:
                        readPeripheralBuildID(options, data);
                        setMergedCskeyValue(ReadCsBlockState.READ_CS_BLOCK_BUILD_ID.valueOf(), data);
                        getCSKey(1, SensorKeyRequestTypeEnum.SENSOR_KEY_REQUEST_TYPE_MAC_ADDRESS, options);
                        break;
                    case SENSOR_KEY_REQUEST_TYPE_MAC_ADDRESS:
                        readMacAddress(options, data);
                        setMergedCskeyValue(ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), data);
                        getCSKey(2, SensorKeyRequestTypeEnum.SENSOR_KEY_REQUEST_TYPE_CRYSTAL_TRIM, options);
                        break;
                    // The BOOT_ variants continue the boot-mode chain: after the crystal trim
                    // comes the transfer control check instead of the user key.
                    case SENSOR_KEY_REQUEST_TYPE_BOOT_MAC_ADDRESS:
                        readMacAddress(options, data);
                        setMergedCskeyValue(ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), data);
                        getCSKey(2, SensorKeyRequestTypeEnum.SENSOR_KEY_REQUEST_TYPE_BOOT_CRYSTAL_TRIM, options);
                        break;
                    case SENSOR_KEY_REQUEST_TYPE_CRYSTAL_TRIM:
                        readCrystalTrim(options, data);
                        setMergedCskeyValue(ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), data);
                        getCSKey(4, SensorKeyRequestTypeEnum.SENSOR_KEY_REQUEST_TYPE_USER_KEY, options);
                        break;
                    case SENSOR_KEY_REQUEST_TYPE_BOOT_CRYSTAL_TRIM:
                        readCrystalTrim(options, data);
                        setMergedCskeyValue(ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), data);
                        getTransferControlState(this.sensorUpgradeOptions);
                        break;
                    // Identity root leads to the encryption root (id 18). After that, the user key
                    // is requested only when no user keys are stored yet, e.g. none came from
                    // setUserKeysFromDeepLink.
                    case SENSOR_KEY_REQUEST_TYPE_IDENTITY_ROOT:
                        setMergedCskeyValue(ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(), data);
                        getCSKey(18, SensorKeyRequestTypeEnum.SENSOR_KEY_REQUEST_TYPE_ENCRYPTION_ROOT, options);
                        break;
                    case SENSOR_KEY_REQUEST_TYPE_ENCRYPTION_ROOT:
                        setMergedCskeyValue(ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf(), data);
                        if (options.getUserKeys() == null || options.getUserKeys().isEmpty()) {
                            getCSKey(4, SensorKeyRequestTypeEnum.SENSOR_KEY_REQUEST_TYPE_USER_KEY, options);
                        } else {
                            getTransferControlState(this.sensorUpgradeOptions);
                        }
                        break;
                    case SENSOR_KEY_REQUEST_TYPE_USER_KEY:
                        // For a user-key reply the stage picks the next action. In
                        // PREPARING_BOOT_MODE the keys are stored and the sensor rebooted into
                        // boot mode. In PREPARING_IMAGE_WRITE they are stored and the image
                        // preparation begins. In CHECKING_OTAU the revision is verified. In any
                        // other stage the reply is dropped.
                        switch (getCurrentSensorUpgradeState()) {
                            case SENSOR_UPGRADE_STATE_PREPARING_BOOT_MODE:
                                readUserKeys(options, data);
                                setBootMode(options);
                                break;
                            case SENSOR_UPGRADE_STATE_PREPARING_IMAGE_WRITE:
                                readUserKeys(options, data);
                                prepareImage(options);
                                break;
                            case SENSOR_UPGRADE_STATE_CHECKING_OTAU:
                                verifyUpgrade();
                                break;
                        }
                        break;
                }
            }
        }
    }



    /**
     * Turns a step count into the running total for the current stage and hands it to the client
     * callback on the device's options.
     */
    private void updateClient(int progress){
        getDevice().getSensorUpgradeOptions().updateClient(
                getStagePercent(getCurrentSensorUpgradeState(), progress));
    }

    /**
     * Adds progress divided by the stage's divisor, times the stage weight, to totalProgress and
     * returns the new total. In PREPARING_BOOT_MODE (divisor 7, weight .05) one step adds 1/7 ×
     * .05 ≈ 0.0071. While writing a 20,000-byte image, each 20-step report adds 20/20000 × .7 =
     * 0.0007, so 1,000 chunks add .7. The weights total .05+.05+.02+.7+.09+.09 = 1.0. A stage
     * without a divisor or weight adds nothing, and with no stage table the total is returned
     * unchanged.
     */
    private double getStagePercent(SensorUpgradeOptions.SensorUpgradeStateEnum suse, int progress){
        double percentage;
        if(stageProgress==null){
            percentage = totalProgress;
        }else {
            if (stageProgress.containsKey(suse)) {
                percentage = ((double) progress / stageProgress.get(suse));
            } else {
                percentage = 0;
            }
            //share of the overall progress that this stage accounts for
            float stageWeight;
            switch (suse) {
                case SENSOR_UPGRADE_STATE_PREPARING_BOOT_MODE:
                case SENSOR_UPGRADE_STATE_BOOTING_INTO_OTAU_MODE:
                    stageWeight = .05f;
                    break;
                case SENSOR_UPGRADE_STATE_PREPARING_IMAGE_WRITE:
                    stageWeight = .02f;
                    break;
                case SENSOR_UPGRADE_STATE_WRITING_IMAGE:
                    stageWeight = .7f;
                    break;
                case SENSOR_UPGRADE_STATE_BOOTING_INTO_APPLICATION_MODE:
                    stageWeight = .09f;
                    break;
                case SENSOR_UPGRADE_STATE_CHECKING_OTAU:
                    stageWeight = .09f;
                    break;
                default:
                    stageWeight = 0f;
                    break;
            }
            // The lock makes reading and updating totalProgress one step.
            synchronized (progressLock) {
                totalProgress = percentage * stageWeight + totalProgress;
                percentage = totalProgress;
            }
        }
        return percentage;
    }




    /////////////////////////////////////////////////////////////////////////
    //-----------------------UPGRADE ACTIONS------------------------------//
    /////////////////////////////////////////////////////////////////////////



    private Device getDeviceBySerialNumber(String serialNumber){
        // Linear search of the device manager's list by serial number; returns null when nothing
        // matches.
        List<Device> devices = SystemManager.shared().getDeviceManager().getDevices();
        for(Device d : devices){
            if(d.getSerialNumber().equals(serialNumber)){
                return d;
            }
        }

        return null;
    }

    /**
     * First step of an upgrade. It records PREPARING_BOOT_MODE (which is saved), then reads the
     * OTAU version characteristic with retries. The first byte of the version is stored when
     * present, and the chain goes on to enable data-transfer notifications.
     */
    private void readOTUVersion(final SensorUpgradeOptions options) {
        setCurrentSensorUpgradeState(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_PREPARING_BOOT_MODE);
        final SensorUpgradeController controller = this;
        ThreadServices threadServices = new ThreadServices();
        threadServices.retryOnFailure(EXECUTE_RETRY_ATTEMPTS, new ThreadServicesCallback() {
            @Override
            public void execute(final ThreadServicesCallbackRetryResult executeResult) {
                controller.getDevice().getReadController().readCharacteristic("00001011-d102-11e1-9b23-00025b00a5a5", new Callback() {
                    @Override
                    public void onSuccess(byte[] version) {
                        // Completing with true stops further retries before the next step starts.
                        executeResult.executeComplete(true);
                        updateClient(1);
                        if(version!= null && version.length > 0) {
                            options.setVersion(version[0]);
                        }
                        setDataTransferNotify(false, options);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        if(executeResult.retryLimitReached()) {
                            onUpgradeFailure(error, "Failed reading version data from sensor");
                        }else{
                            Log.BSLog("Error reading OTAU version for " + device.getSerialNumber() + " retrying.", error);
                            executeResult.executeComplete(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Enables notifications on the data-transfer characteristic, with retries, so that build-id
     * and cs-key replies reach onCharacteristicUpdate; on success it requests the build id. A null
     * device makes the attempt do nothing.
     */
    private void setDataTransferNotify(final boolean inBootMode, final SensorUpgradeOptions options) {
        final Device finalDevice = getDevice();
        ThreadServices threadServices = new ThreadServices();
        threadServices.retryOnFailure(EXECUTE_RETRY_ATTEMPTS, new ThreadServicesCallback() {
            @Override
            public void execute(final ThreadServicesCallbackRetryResult executeResult) {
                if (finalDevice != null) {
                    finalDevice.getNotifyController().setDataTransferNotify(true, new Callback() {
                        @Override
                        public void onSuccess() {
                            executeResult.executeComplete(true);
                            updateClient(1);
                            getPeripheralBuildID(inBootMode, options);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            if (executeResult.retryLimitReached()) {
                                onUpgradeFailure(error, "Failed setting data notify for " + device.getSerialNumber());
                            } else {
                                Log.BSLog("Failed setting data notify for " + device.getSerialNumber(), error);
                                executeResult.executeComplete(false);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Records BUILD_ID as the pending request before writing, so the notified reply is routed to
     * readPeripheralBuildID. Success only means the request went out. The value arrives later
     * through onCharacteristicUpdate, and this write is not retried.
     */
    private void getPeripheralBuildID(boolean inBootMode, SensorUpgradeOptions options) {
        options.setLastRequestType(SensorKeyRequestTypeEnum.SENSOR_KEY_REQUEST_TYPE_BUILD_ID);
        getDevice().getWriteController().writeDataTransferValue(
                131072,
                inBootMode,
                new Callback() {
                    @Override
                    public void onSuccess() {
                        updateClient(1);
                        Log.BSLog("getPeripheralBuildID wrote successfully. Waiting for value ...");
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.BSLog("Error reading PeripheralBuildID for " + device.getSerialNumber());
                        onUpgradeFailure(error, "Failed reading PeripheralBuildID from sensor");
                    }
                }
        );
    }

    /**
     * Builds a 4-byte little-endian request from the definition with the given id: the key's
     * offset, then twice its length. Offset 0x0102 with length 3 gives {0x02, 0x01, 0x06, 0x00}.
     * The pending request type is set only when the id is found; an unknown id logs and sends
     * nothing. The boot flag comes from isInBootMode on each attempt.
     */
    private void getCSKey(int id, SensorKeyRequestTypeEnum key, SensorUpgradeOptions options) {
        if(cskeyList==null){
            loadCSKeys();
        }
        boolean isContainedKey = false;
        final byte[] data = new byte[4];
        Iterator<CskeyItem> iterator = cskeyList.iterator();
        while (iterator.hasNext()) {
            CskeyItem item = iterator.next();
            if (item.id == id) {
                isContainedKey = true;
                // cskey index
                data[0] = (byte) ((item.offset >>> 0) & 0xFF);
                data[1] = (byte) ((item.offset >>> 8) & 0xFF);
                // cskey length in bytes
                data[2] = (byte) (((item.length * 2) >>> 0) & 0xFF);
                data[3] = (byte) (((item.length * 2) >>> 8) & 0xFF);
                break;
            }
        }

        // The request type is recorded only after the key is found, so an unknown id leaves the
        // previous type in place.
        if(isContainedKey) {
            options.setLastRequestType(key);
            final SensorUpgradeController controller = this;
            ThreadServices threadServices = new ThreadServices();
            threadServices.retryOnFailure(EXECUTE_RETRY_ATTEMPTS, new ThreadServicesCallback() {
                @Override
                public void execute(final ThreadServicesCallbackRetryResult executeResult) {
                    controller.getDevice().getWriteController().writeCSKey(
                            data,
                            isInBootMode(),
                            new Callback() {
                                @Override
                                public void onSuccess() {
                                    executeResult.executeComplete(true);
                                    Log.BSLog("getCSKey wrote successfully. Waiting for value ...");
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    if (executeResult.retryLimitReached()) {
                                        onUpgradeFailure(error, "Failed reading CSKey from sensor");
                                    } else {
                                        Log.BSLog("Error writing value for CSKeys for " + device.getSerialNumber() + " retrying.", error);
                                        executeResult.executeComplete(false);
                                    }
                                }
                            }
                    );
                }
            });
        }else{
            Log.BSLog("Unknown CS key requested");
        }
    }

    /**
     * True only in PREPARING_IMAGE_WRITE and WRITING_IMAGE, the stages after the reboot into boot
     * mode; getCSKey passes it as the write's boot flag.
     */
    private boolean isInBootMode(){
        return getCurrentSensorUpgradeState() == SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_PREPARING_IMAGE_WRITE ||
                getCurrentSensorUpgradeState() == SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_WRITING_IMAGE;
    }

    /**
     * Only the first byte is logged; the options are not changed.
     */
    private void readPeripheralBuildID(SensorUpgradeOptions options, byte[] data){
        updateClient(1);
        Log.BSLog("peripheralBuildID: " + data[0]);
    }

    /**
     * Builds the MAC text from the bytes in reverse order, two uppercase hex digits each, joined
     * by colons: {0x11,0x22,0x33,0x44,0x55,0x66} gives "66:55:44:33:22:11". If this differs from
     * the address Android reports for the connection, the GATT cache is refreshed and the reported
     * address is stored instead. Either way, the options end up holding the connection's address.
     */
    private void readMacAddress(SensorUpgradeOptions options, byte[] data){
        updateClient(1);
        String macAddress = "";
        for(int i=data.length-1; i>=0; i--){
            macAddress += String.format("%02X:", data[i]);
        }
        // Drops the trailing colon left by the loop.
        macAddress = macAddress.substring(0, macAddress.length()-1);

        if(macAddress.equals(getDevice().getBluetoothDevice().getAddress())){
            options.setMacAddress(macAddress);
        }else{
            SystemManager.shared().getBLEManager().refreshDeviceCache(getDevice().getBluetoothGatt());
            options.setMacAddress(getDevice().getBluetoothDevice().getAddress());
        }
        Log.BSLog("MAC Address: " + macAddress);
    }

    /**
     * Keeps only the first byte. readyForDownload and getCrystalTrimBootMode treat a stored 0 as
     * not yet read.
     */
    private void readCrystalTrim(SensorUpgradeOptions options, byte[] data){
        updateClient(1);
        options.setCrystalTrim(data[0]);
        Log.BSLog("Crystal Trim: " + String.format("0x%02x", data[0]));
    }

    /**
     * Stores the bytes as lowercase hex in received order, e.g. {0x0a, 0xff} becomes "0aff".
     */
    private void readIdentityRoot(SensorUpgradeOptions options, byte[] data){
        String identityRoot = "";
        for(byte b : data){
            identityRoot = identityRoot + String.format("%02x", b);
        }

        options.setIdentityRoot(identityRoot);
        Log.BSLog("Identity root: " + identityRoot);
    }

    /**
     * Same hex encoding as readIdentityRoot, stored as the encryption root.
     */
    private void readEncryptionRoot(SensorUpgradeOptions options, byte[] data){
        String encryptionRoot = "";
        for(byte b : data){
            encryptionRoot = encryptionRoot + String.format("%02x", b);
        }

        options.setEncryptionRoot(encryptionRoot);
        Log.BSLog("Encryption root: " + encryptionRoot);
    }

    /**
     * Stores the keys as lowercase hex in received order and appends the raw bytes under the
     * user-key id. These are the two checks readyForDownload and setImageData later depend on.
     */
    private void readUserKeys(SensorUpgradeOptions options, byte[] data){
        updateClient(1);
        String userKeys = "";
        for(byte b : data){
            userKeys = userKeys + String.format("%02x", b);
        }

        options.setUserKeys(userKeys);
        setMergedCskeyValue(ReadCsBlockState.READ_CS_BLOCK_USER_KEYS.valueOf(), data);
        Log.BSLog("User key: " + userKeys);
    }

    /**
     * The MAC stored by readMacAddress must equal the current connection's address before the
     * reboot into boot mode.
     */
    private boolean readyForBootMode(){
        String storedMacAddress = getSensorUpgradeOptions().getMacAddress();
        String currentMacAddress = getDevice().getBluetoothDevice().getAddress();
        return (storedMacAddress.equals(currentMacAddress));
    }

    /**
     * Acts only in BOOTING_INTO_OTAU_MODE, so broadcasts that arrive after the stage has moved on
     * are ignored. When the boot service is present, it advances to PREPARING_IMAGE_WRITE, stops
     * listening for boot broadcasts and starts the boot-mode reads. Otherwise it keeps the stage,
     * refreshes the GATT cache and disconnects, so the next connection is checked again.
     */
    public void onBootModeDetected(Device device){
        if (getCurrentSensorUpgradeState() == SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_BOOTING_INTO_OTAU_MODE) {

            if(confirmBootMode(device)) {
                Log.BSLog("On boot mode detected");
                // The stage changes before the reads begin, so a repeated broadcast finds it moved
                // on and does nothing.
                setCurrentSensorUpgradeState(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_PREPARING_IMAGE_WRITE);
                device.setRestartingConnection(false);
                LocalBroadcastManager.getInstance(SystemManager.shared().getConfig().getContext()).unregisterReceiver(mMessageReceiver);
                updateClient(1);
                readOTAUVersionBootMode(device.getSensorUpgradeOptions());
            }else{
                setCurrentSensorUpgradeState(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_BOOTING_INTO_OTAU_MODE);
                SystemManager.shared().getBLEManager().refreshDeviceCache(device.getBluetoothGatt());
                //if device does not have bootmode services trigger connection again. Will still be in app mode - not in OTAU
                SystemManager.shared().getBLEManager().disconnectFromDevice(device, "Not in Boot mode. Rebooting...");
            }
        }
    }

    /**
     * Scans the discovered GATT services for the boot service UUID. Returns false when the device
     * or its GATT is null or the service is missing.
     */
    public boolean confirmBootMode(Device device){
        String blupiServiceUuid = BLEDefinitions.ASOTAUBootServiceUUID;
        if(device != null && device.getBluetoothGatt() != null){
            List<BluetoothGattService> services = device.getBluetoothGatt().getServices();
            for(BluetoothGattService service : services){
                if(service.getUuid().toString().equals(blupiServiceUuid)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the stage under the options monitor and then saves all devices, so that
     * resumeUpgradeDevice can read it after a reconnect. With null options nothing is written or
     * saved.
     */
    private void setCurrentSensorUpgradeState(SensorUpgradeOptions.SensorUpgradeStateEnum currentSensorUpgradeState){
        if(getSensorUpgradeOptions() != null) {
            synchronized (sensorUpgradeOptions) {
                getSensorUpgradeOptions().setCurrentSensorUpgradeState(currentSensorUpgradeState);
            }
            SystemManager.shared().getDeviceManager().saveDevices();
        }
    }

    /**
     * Reads the OTAU version from the boot service, with retries. Version 6 continues to the
     * boot-mode MAC read; any other version fails the upgrade.
     */
    private void readOTAUVersionBootMode(final SensorUpgradeOptions sensorUpgradeOptions) {
        final SensorUpgradeController controller = this;
        ThreadServices threadServices = new ThreadServices();
        threadServices.retryOnFailure(EXECUTE_RETRY_ATTEMPTS, new ThreadServicesCallback() {
            @Override
            public void execute(final ThreadServicesCallbackRetryResult retryResult) {
                controller.getDevice().getReadController().readCharacteristic(
                        BLEDefinitions.ASOTAUBootServiceUUID, //Service
                        "00001011-d102-11e1-9b23-00025b00a5a5", //Characteristic
                        new Callback() {
                            @Override
                            public void onSuccess(byte[] data) {
                                retryResult.executeComplete(true);
                                updateClient(1);
                                sensorUpgradeOptions.setVersion(data[0]);

                                if (sensorUpgradeOptions.getVersion() == 6) {
                                    getMacAddressBootMode(sensorUpgradeOptions);
                                } else {
                                    Log.BSLog("Error in OTAU: only version 6 is supported. device=" + device.getSerialNumber());
                                    onUpgradeFailure(null, "Error in OTAU: only version 6 is supported.");
                                }
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                if (!retryResult.retryLimitReached()) {
                                    retryResult.executeComplete(false);
                                } else {
                                    Log.BSLog("Error reading OTAU version for " + device.getSerialNumber(), error);
                                    onUpgradeFailure(error, "Failed reading version data from sensor");
                                }
                            }
                        });
            }
        });
    }

    /**
     * The boot-mode MAC read is a two-step exchange. It writes 1 with the boot flag, then reads
     * the data-transfer characteristic directly rather than waiting for a notification. Only the
     * write is retried, and a failed read fails the upgrade at once.
     */
    private void getMacAddressBootMode(final SensorUpgradeOptions options){
        options.setLastRequestType(SensorKeyRequestTypeEnum.SENSOR_KEY_REQUEST_TYPE_BOOT_MAC_ADDRESS);
        final SensorUpgradeController controller = this;
        ThreadServices threadServices = new ThreadServices();
        threadServices.retryOnFailure(EXECUTE_RETRY_ATTEMPTS, new ThreadServicesCallback() {
            @Override
            public void execute(final ThreadServicesCallbackRetryResult retryResult) {
                controller.getDevice().getWriteController().writeCSKey(
                        1, //Write 1 - to read MAC address from peripheral
                        true,
                        new Callback() {
                            @Override
                            public void onSuccess() {
                                retryResult.executeComplete(true);
                                Log.BSLog("getMacAddressBootMode wrote successfully. reading value ...");
                                device.getReadController().readCharacteristic(
                                        BLEDefinitions.ASOTAUBootServiceUUID, //Service
                                        "00001014-d102-11e1-9b23-00025b00a5a5", //Characteristic
                                        new Callback() {
                                            @Override
                                            public void onSuccess(byte[] data) {
                                                updateClient(1);
                                                readMacAddress(sensorUpgradeOptions, data);
                                                // The boot-mode MAC is appended to the merged list
                                                // as well, alongside any copy from the
                                                // application-mode read.
                                                setMergedCskeyValue(ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), data);
                                                getCrystalTrimBootMode(options);
                                            }

                                            @Override
                                            public void onFailure(Throwable error) {
                                                Log.BSLog("Failed reading mac address in boot mode for " + device.getSerialNumber());
                                                onUpgradeFailure(error, "Failed reading mac address in boot mode");
                                            }
                                        });
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                if(!retryResult.retryLimitReached()){
                                    retryResult.executeComplete(false);
                                }else {
                                    Log.BSLog("Error writing value for CSKeys for " + device.getSerialNumber(), error);
                                    onUpgradeFailure(error, "Failed writing CSKey to sensor");
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * Skips the read when a non-zero crystal trim is already stored, e.g. from the
     * application-mode chain, and goes straight to the transfer control check. Otherwise it runs
     * the same write-then-read exchange as the MAC with value 2, without retries.
     */
    private void getCrystalTrimBootMode(SensorUpgradeOptions options) {
        if (options.getCrystalTrim() != 0) {
            getTransferControlState(options);
        } else {
            options.setLastRequestType(SensorKeyRequestTypeEnum.SENSOR_KEY_REQUEST_TYPE_BOOT_CRYSTAL_TRIM);
            getDevice().getWriteController().writeCSKey(
                    2, //Write 2 - to read crystal trim from peripheral
                    true,
                    new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.BSLog("getCrystalTrimBootMode wrote successfully. reading value ...");
                            device.getReadController().readCharacteristic(
                                    BLEDefinitions.ASOTAUBootServiceUUID, //Service
                                    "00001014-d102-11e1-9b23-00025b00a5a5", //Characteristic
                                    new Callback() {
                                        @Override
                                        public void onSuccess(byte[] data) {
                                            updateClient(1);
                                            readCrystalTrim(sensorUpgradeOptions, data);
                                            setMergedCskeyValue(ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), data);
                                            getTransferControlState(options);
                                        }

                                        @Override
                                        public void onFailure(Throwable error) {
                                            Log.BSLog("Error in getCrystalTrimBootMode for " + device.getSerialNumber());
                                            onUpgradeFailure(error, "Failed reading crystal trim in boot mode");
                                        }
                                    });
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            Log.BSLog("Failed reading crystal trim in boot mode for " + device.getSerialNumber());
                            onUpgradeFailure(error, "Failed reading crystal trim in boot mode");
                        }
                    }
            );
        }
    }

    /**
     * Reads the transfer control characteristic twice in a row and judges only the second value.
     * 0x01 proceeds to prepareImage, and any other value fails the upgrade. A failure of either
     * read also fails it.
     */
    private void getTransferControlState(SensorUpgradeOptions sensorUpgradeOptions){
        final Device device = getDevice();
        device.getReadController().readCharacteristic(
                BLEDefinitions.ASOTAUBootServiceUUID, //Service
                BLEDefinitions.ASOTAUControlTransferCharacteristicUUID, //Characteristic
                new Callback() {
                    @Override
                    public void onSuccess(byte[] data) {
                        device.getReadController().readCharacteristic(
                                BLEDefinitions.ASOTAUBootServiceUUID, //Service
                                BLEDefinitions.ASOTAUControlTransferCharacteristicUUID, //Characteristic
                                new Callback() {
                                    @Override
                                    public void onSuccess(byte[] transferControl) {
                                        updateClient(1);
                                        if(transferControl[0] == 0x01){
                                            prepareImage(sensorUpgradeOptions);
                                        }else{
                                            onUpgradeFailure(null, "Transfer control state must be equal to 1. device=" + device.getSerialNumber());
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        Log.BSLog("Error reading Transfer control state for " + device.getSerialNumber());
                                        onUpgradeFailure(error, "Failed Transfer control state from sensor");
                                    }
                                });
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.BSLog("Error reading Transfer control state for " + device.getSerialNumber());
                        onUpgradeFailure(error, "Failed Transfer control state from sensor");
                    }
                });
    }

    /**
     * Continues only from PREPARING_IMAGE_WRITE, moving to WRITING_IMAGE first, so a second caller
     * finds the stage changed and only logs. Because the stage is advanced before
     * readyForDownload, a failed check leaves WRITING_IMAGE stored, and resumeUpgradeDevice maps
     * that back to boot detection.
     */
    private void prepareImage(SensorUpgradeOptions options) {
        if(getCurrentSensorUpgradeState() == SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_PREPARING_IMAGE_WRITE) {
            Log.BSLog("Ready to start preparing image for " + device.getSerialNumber());
            setCurrentSensorUpgradeState(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_WRITING_IMAGE);
            if(readyForDownload()) {
                prepareDeviceForDownload(options);
            }else{
                onUpgradeFailure(null, "Sensor not ready for upgrade. Missing key image data");
            }
        }else{
            Log.BSLog("Wrong state to start downloading image. Could this be a rouge Thread? device: " + device.getSerialNumber());
        }
    }

    /**
     * Requires options, non-empty user keys, a non-empty MAC and a non-zero crystal trim. Identity
     * and encryption roots are not checked.
     */
    private boolean readyForDownload(){
        return (sensorUpgradeOptions != null &&
                sensorUpgradeOptions.getUserKeys() != null &&
                !sensorUpgradeOptions.getUserKeys().isEmpty() &&
                sensorUpgradeOptions.getMacAddress() != null &&
                !sensorUpgradeOptions.getMacAddress().isEmpty() &&
                sensorUpgradeOptions.getCrystalTrim() != 0);

    }

    /**
     * Writes 0x02 to transfer control in the boot service and starts the image transfer once the
     * write is acknowledged.
     */
    private void prepareDeviceForDownload(SensorUpgradeOptions options){
        getDevice().getWriteController().setDeviceMode(
                BLEDefinitions.ASOTAUBootServiceUUID, //Service
                BLEDefinitions.ASOTAUControlTransferCharacteristicUUID, //Characteristic
                0x02, //Write 2 - set transfer control state
                new Callback() {
                    @Override
                    public void onSuccess() {
                        updateClient(1);
                        startDownloading();
                        Log.BSLog("prepareDeviceForDownload wrote successfully.");
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.BSLog("Error writing prepareDeviceForDownload for " + device.getSerialNumber(), error);
                        onUpgradeFailure(error, "Failed to set Boot Mode from sensor");
                    }
                }
        );
    }

    /**
     * Reboots into boot mode only when the MAC matches and the stage is still PREPARING_BOOT_MODE.
     * The stage is advanced and saved before the write, so a reconnect after the reboot resumes at
     * boot detection. On success, ThreadServices runs a task with a delay argument of 60 that
     * refreshes the cache, switches to OTAU connection mode and disconnects. A MAC mismatch
     * disconnects and fails the upgrade, and a different stage does nothing.
     */
    private void setBootMode(SensorUpgradeOptions options) {
        if(readyForBootMode()) {
            if (getCurrentSensorUpgradeState() == SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_PREPARING_BOOT_MODE) {
                setCurrentSensorUpgradeState(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_BOOTING_INTO_OTAU_MODE);
                SystemManager.shared().getDeviceManager().saveDevices();
                getDevice().getWriteController().setDeviceMode(
                        "00001016-d102-11e1-9b23-00025b00a5a5", //Service
                        "00001013-d102-11e1-9b23-00025b00a5a5", //Characteristic
                        0x01, //Write 1 - set to OTAU mode for reboot
                        new Callback() {
                            @Override
                            public void onSuccess() {
                                updateClient(1);
                                new ThreadServices().executeBeforeDelay(60, new ThreadServicesCallback() {
                                    @Override
                                    public void execute() {
                                        SystemManager.shared().getBLEManager().refreshDeviceCache(device.getBluetoothGatt());
                                        getDevice().setConnectionMode(Device.ConnectionMode.CONNECTION_MODE_OTAU);
                                        SystemManager.shared().getBLEManager().disconnectFromDevice(device,
                                                "Booting into Boot mode.");
                                        device.setAutoConnectWithoutConnecting(true);
                                    }
                                });
                                Log.BSLog("setBootMode wrote successfully. reconnecting ...");
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                Log.BSLog("Error writing setBootMode for " + device.getSerialNumber(), error);
                                onUpgradeFailure(error, "Failed to set Boot Mode from sensor");
                                // This is the one failure path that also removes the boot-mode
                                // receiver; onUpgradeFailure itself leaves it registered.
                                LocalBroadcastManager.getInstance(SystemManager.shared().getConfig().getContext()).unregisterReceiver(mMessageReceiver);
                            }
                        }
                );
            }
        }else{
            SystemManager.shared().getBLEManager().disconnectFromDevice(device, "Not ready for Boot mode. Reconnecting...");
            onUpgradeFailure(null,"Mac address does not match. Please run the upgrade again.");
        }
    }

    //UPGRADE COMPLETE
    private void setApplicationMode(SensorUpgradeOptions options) {
        // Records BOOTING_INTO_APPLICATION_MODE, writes 0x04 to transfer control, and after a
        // delay argument of 60 unpairs, restores default connection mode, disconnects and
        // refreshes the cache. verifyUpgrade is not called from here. It runs when upgradeDevice
        // or resumeUpgradeDevice later sees this stage.
        setCurrentSensorUpgradeState(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_BOOTING_INTO_APPLICATION_MODE);
        final Device finalDevice = getDevice();
        getDevice().getWriteController().setDeviceMode(
                BLEDefinitions.ASOTAUBootServiceUUID, //Service
                BLEDefinitions.ASOTAUControlTransferCharacteristicUUID, //Characteristic
                0x04, //Write 4 - Set transfer control state to 4. Reboot the sensor
                new Callback() {
                    @Override
                    public void onSuccess() {
                        updateClient(1);
                        new ThreadServices().executeAfterDelay(60, new ThreadServicesCallback() {
                            @Override
                            public void execute() {
                                SystemManager.shared().getBLEManager().unpairDevice(finalDevice.getBluetoothDevice());
                                finalDevice.setConnectionMode(Device.ConnectionMode.CONNECTION_MODE_DEFAULT);
                                SystemManager.shared().getBLEManager().disconnectFromDevice(finalDevice, "Booting into Application mode.");
                                SystemManager.shared().getBLEManager().refreshDeviceCache(finalDevice.getBluetoothGatt());
                                finalDevice.setAutoConnectWithoutConnecting(true);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.BSLog("Error writing application mode for " + device.getSerialNumber(), error);
                        onUpgradeFailure(error, "Failed to set Application Mode for sensor");
                    }
                }
        );
    }

    /**
     * Marks CHECKING_OTAU, then reads the software revision and saves it as UTF-8 text. Success, a
     * decoding error and a read failure all end in finishUpgrade, so the upgrade completes even
     * when the new revision cannot be read.
     */
    private void verifyUpgrade(){
        Log.BSLog("Verifying upgrade for " + device.getSerialNumber());
        setCurrentSensorUpgradeState(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_CHECKING_OTAU);
        device.getReadController().readCharacteristic(BLEDefinitions.ASSoftwareRevCharactUUID, new Callback() { //Software Revision
            @Override
            public void onSuccess(byte[] data) {
                try {
                    // UTF-8 is a standard charset, so the catch below is not expected to run; the
                    // finally still finishes the upgrade either way.
                    String softwareRevision = new String(data, "UTF-8");
                    device.setSoftwareRevision(softwareRevision);
                    SystemManager.shared().getDeviceManager().saveDevices();
                } catch (UnsupportedEncodingException error) {
                    Log.BSLog("Failed to set sensor revision after upgrade", error);
                } finally {
                    finishUpgrade();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.BSLog("Failed to read sensor revision after upgrade", error);
                finishUpgrade();
            }
        });

    }

    /**
     * Completes in this order: record the upgrade date, notify the client, clear the device's
     * upgrade options and return it to default mode, save, then refresh the cache and disconnect
     * with auto-connect on. The client callback comes from this controller's own options field,
     * which is not cleared, unlike the device's reference.
     */
    public void finishUpgrade() {
        updateClient(1);

        // Set Device Upgrade Date in Metadata on Device
        updateDeviceMetadata();

        getSensorUpgradeOptions().getClientCallback().onComplete();
        getDevice().setSensorUpgradeOptions(null);
        getDevice().setConnectionMode(Device.ConnectionMode.CONNECTION_MODE_DEFAULT);
        SystemManager.shared().getDeviceManager().saveDevices();

        SystemManager.shared().getBLEManager().refreshDeviceCache(getDevice().getBluetoothGatt());
        SystemManager.shared().getBLEManager().disconnectFromDevice(device, "Upgrade complete. Rebooting...");

        device.setAutoConnect(true);
    }

    /**
     * Adds or overwrites an "OTAUDate" entry in the device metadata, creating an empty object when
     * there is none.
     */
    private void updateDeviceMetadata() {
        JSONObject metadata = getDevice().getMetadata();
        if (metadata == null) {
            metadata = new JSONObject();
        }
        try {
            // Calendar.getTime yields an instant, so the text follows SimpleDateFormat's default
            // time zone, with its offset written by the Z pattern letter.
            String upgradeDate = getStringByFormat(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime(),
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            metadata.put("OTAUDate", upgradeDate);
            getDevice().setMetadata(metadata);
        } catch (JSONException e) {
            Log.BSLog("Upgrade was successful, but failed to update device with upgrade date", e);
        }
    }

    /**
     * Builds a new SimpleDateFormat on each call. Returns null and logs if formatting throws.
     */
    public static String getStringByFormat(Date date, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        String dateStr = null;
        try {
            dateStr = dateFormat.format(date);
        } catch (Exception e) {
            Log.BSLog("getStringByFormat", e);
        }
        return dateStr;
    }

    /**
     * Saves devices so the stored stage is kept for a later resume, then passes the cause (null
     * for validation failures) and the reason to the client. It changes no stage and unregisters
     * no receiver.
     */
    private void onUpgradeFailure(Throwable error, String failureReason){
        Log.BSLog("UPGRADE FAILURE: " + failureReason, error);
        SystemManager.shared().getDeviceManager().saveDevices();
        getSensorUpgradeOptions().getClientCallback().onFailure(error, failureReason);
    }

    /**
     * Kind of value the pending request asked for. It is stored in the options before each request
     * and read by onCharacteristicUpdate to route the reply.
     */
    public enum SensorKeyRequestTypeEnum{
        SENSOR_KEY_REQUEST_TYPE_UNKNOWN,
        SENSOR_KEY_REQUEST_TYPE_BUILD_ID,
        SENSOR_KEY_REQUEST_TYPE_MAC_ADDRESS,
        SENSOR_KEY_REQUEST_TYPE_CRYSTAL_TRIM,
        SENSOR_KEY_REQUEST_TYPE_USER_KEY,
        SENSOR_KEY_REQUEST_TYPE_IDENTITY_ROOT,
        SENSOR_KEY_REQUEST_TYPE_ENCRYPTION_ROOT,
        SENSOR_KEY_REQUEST_TYPE_BOOT_MAC_ADDRESS,
        SENSOR_KEY_REQUEST_TYPE_BOOT_CRYSTAL_TRIM
    }

    /**
     * Cs key ids used when appending to the merged list. They match the ids getCSKey requests: 1
     * for the MAC, 2 for crystal trim, 4 for user keys, 18 for the encryption root.
     */
    public enum ReadCsBlockState{  //Sections
        READ_CS_BLOCK_BUILD_ID (0),
        READ_CS_BLOCK_BT_ADDRESS(1),
        READ_CS_BLOCK_XLST(2),
        READ_CS_BLOCK_IDENTITY_ROOT(17),
        READ_CS_BLOCK_ENCRYPTION_ROOT(18),
        READ_CS_BLOCK_USER_KEYS(4);

        private int index;
        ReadCsBlockState(int index) {
            this.index = index;
        }

        public int valueOf() {
            return index;
        }

        /**
         * Next constant in declaration order, not id order: ENCRYPTION_ROOT is followed by
         * USER_KEYS, and USER_KEYS by null.
         */
        public ReadCsBlockState getNext() {
            return this.ordinal() < ReadCsBlockState.values().length - 1
                    ? ReadCsBlockState.values()[this.ordinal() + 1]
                    : null;
        }
    }

    /**
     * Starts the merge-and-write task only for a supported type with an image resource, a stored
     * MAC and a crystal trim other than -1. If any check fails, nothing runs and nothing is
     * reported.
     */
    private void startDownloading(){
        Device.DeviceType type = device.getType();
        if(firmwareVersions.containsKey(type)) {
            SensorUpgradeData sUData = firmwareVersions.get(type);
            if(sUData.getImageResourceIdh() != null &&
                    getSensorUpgradeOptions().getMacAddress() != null &&
                    getSensorUpgradeOptions().getCrystalTrim() != -1){
                new MergeCsKeysToImage().execute(sUData.getImageResourceIdh());
            }

        }
    }

    /**
     * Returns null for an unsupported type.
     */
    private SensorUpgradeData getSensorUpgradeData(){
        Device.DeviceType type = device.getType();
        if(firmwareVersions.containsKey(type)){
            return firmwareVersions.get(type);
        }else{
            return null;
        }
    }

    /**
     * Handles DEVICE_OTAU_BOOT_MODE_DETECTED broadcasts. It finds the device named by the intent
     * extra and calls onBootModeDetected on that device's own controller, which may be a different
     * instance from this one. An unknown serial is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String serialNumber = intent.getStringExtra("com.ralrovo.device");
            Log.BSLog("Got message: " + serialNumber);
            Device device = getDeviceBySerialNumber(serialNumber);
            if(device != null){
                device.getSensorUpgradeController().onBootModeDetected(device);
            }
        }
    };

    //Loads the image and merges the keys off the main thread; also drives the chunked write loop
    private class MergeCsKeysToImage extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * Only the first run, while resources is still null, reads the raw image and merges the
         * keys; later runs go straight to reporting progress. A failed merge still publishes
         * progress but returns false, so onPostExecute fails the upgrade.
         */
        @Override
        protected Boolean doInBackground(Integer... integers) {
            boolean isSuccess = true;
            InputStream fileInputStream;
            try
            {
                if(resources == null) {
                    resources = SystemManager.shared().getConfig().getContext()
                            .getResources();
                    fileInputStream = resources.openRawResource(integers[0]);
                    // Reads the whole raw image into memory before merging.
                    byte[] buffer = IOUtils.toByteArray(fileInputStream);
                    isSuccess = setImageData(buffer,
                            sensorUpgradeOptions.getMacAddress(),
                            sensorUpgradeOptions.getCrystalTrim(),
                            sensorUpgradeOptions.getIdentityRoot(),
                            sensorUpgradeOptions.getEncryptionRoot());

                    fileInputStream.close();
                }
                // 20 equals DATA_LENGTH, so each run credits one chunk's bytes against the
                // WRITING_IMAGE divisor.
                publishProgress(20);
            }
            catch (FileNotFoundException ex)
            {
                Log.BSLog("MergeCsKeysToImage", ex);
                isSuccess = false;
            }
            catch (IOException ex)
            {
                Log.BSLog("MergeCsKeysToImage", ex);
                isSuccess = false;
            }
            return isSuccess;
        }

        /**
         * Runs on the main thread. Success sends the next chunk or finishes the transfer; failure
         * ends the upgrade.
         */
        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if(isSuccess){
                sendNextImageChunk();
            } else {
                Log.BSLog("Error downloading image to sensor.");
                onUpgradeFailure(null, "Error downloading image to sensor.");
            }
        }

        /**
         * Each published value becomes one progress step in the current stage.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (progress.length > 0)
            {
                updateClient(progress[0]);
            }
        }
    }

    /**
     * Prefers the merged cs key list collected during the reads, and uses the individual values
     * only when that list is empty. Returns false for an empty image or when the merge throws one
     * of the caught exceptions, leaving mImageData unchanged. IncorrectImageException is swallowed
     * without a log line.
     */
    public boolean setImageData(byte[] image, String macAddress, int crystalTrim, String identityRoot, String encryptionRoot) {
        boolean isSuccess = false;
        if (image.length > 0)
        {
            try
            {
                if(getSensorUpgradeOptions().getmMergedCsKeyList().size() > 0) {
                    mImageData = mergeKeys(image, getSensorUpgradeOptions().getmMergedCsKeyList());
                } else{
                    mImageData = mergeKeys(image, macAddress, crystalTrim, identityRoot, encryptionRoot);
                }
                isSuccess = true;
            }
            catch (IncorrectImageException ex) {}
            catch (UnsupportedEncodingException ex)
            {

                Log.BSLog("setImageData", ex);
            }
            catch (StringIndexOutOfBoundsException ex)
            {
                Log.BSLog("setImageData", ex);
            }
        }
        return isSuccess;
    }

    /**
     * Hub of the write loop: each acknowledged chunk reruns the task, whose onPostExecute calls
     * back here. Once mProgressing reaches the image length, the sensor is switched to application
     * mode.
     */
    private void sendNextImageChunk(){
        if (mProgressing >= mImageData.length)
        {
            setApplicationMode(getSensorUpgradeOptions());
            mSentNum = 0;
        }
        else if (!isDownloadpaused)
        {
            writeBytesToTarget();
        }
    }

    /**
     * Takes the next chunk from mProgressing, at most DATA_LENGTH bytes; a 45-byte image goes out
     * as 20, 20 and 5. On the first chunk the WRITING_IMAGE divisor is replaced by the real image
     * length. An acknowledged write advances the offset and reruns the task to report progress and
     * send the next chunk. A failed write ends the upgrade without retrying.
     */
    private void writeBytesToTarget()
    {
        // Get the datachunk and sent it on.
        int dataLength;
        if ( (mProgressing+DATA_LENGTH) > mImageData.length){
            dataLength = mImageData.length - mProgressing;
        }else{
            dataLength = DATA_LENGTH;
        }
        // Setting the divisor at offset 0 makes the 20-step reports add up to the full .7 weight
        // over the image's bytes.
        if(mProgressing == 0){
            stageProgress.put(SensorUpgradeOptions.SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_WRITING_IMAGE, mImageData.length);
        }
        byte[] dataToSend = new byte[dataLength];
        System.arraycopy(mImageData, mProgressing, dataToSend, 0, dataLength);

        // The callback needs a final copy of the chunk length.
        final int dataL = dataLength;       //final copy of the chunk length for use in the callback
        device.getWriteController().writeOTAUData(
                dataToSend,
                new Callback() {
                    @Override
                    public void onSuccess() {
                        // The offset advances only by the acknowledged length, and only after
                        // success.
                        mSentNum = dataL;
                        increment();
                        new MergeCsKeysToImage().execute(getSensorUpgradeData().getImageResourceIdh());
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        onUpgradeFailure(error, "Could not write to sensor. Please contact Ralrovo support");
                        Log.BSLog("Error writing image to sensor", error);
                    }
                }
        );
    }

    /**
     * Adds the last chunk length to the offset; zero or a negative value adds nothing.
     */
    private void increment()
    {
        if (mSentNum > 0)
        {
            mProgressing += mSentNum;
        }
    }

    /**
     * AES in ECB mode without padding, using mSharedSecretKeySdk as the key. Input length must be
     * a multiple of 16 bytes or the cipher throws; any GeneralSecurityException is caught and
     * logged, and null is returned.
     */
    private byte[] encryptData(byte[] dataToBeEncrypted)
    {
        byte[] encryptedData = null;
        try
        {
            SecretKeySpec secretKey = new SecretKeySpec(mSharedSecretKeySdk, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            encryptedData = cipher.doFinal(dataToBeEncrypted);
        }
        catch (GeneralSecurityException ex){
            Log.BSLog("encryptData", ex);
        }
        return encryptedData;
    }

    /**
     * Individual-value form, used by setImageData when no merged cs keys were collected.
     */
    private byte[] mergeKeys(byte[] image, String macAddress, int crystalTrim, String identityRoot, String encryptionRoot) throws UnsupportedEncodingException, IncorrectImageException, StringIndexOutOfBoundsException{
        //Merges the individual key values into the image
        return CsConfig.mergeKeys(image, macAddress, crystalTrim, identityRoot, encryptionRoot);
    }

    /**
     * List form, fed by the values setMergedCskeyValue appended during the reads.
     */
    private byte[] mergeKeys(byte[] image, List<CskeyItem> csKeyArrList) throws UnsupportedEncodingException, IncorrectImageException, StringIndexOutOfBoundsException{
        //All keys get merged out of the array we have filled up over the course of the upgrade
        return CsConfig.mergeKeys(image, csKeyArrList);
    }
}
