/*
 * Serializable holder for the values gathered during a sensor upgrade, along with the current
 * upgrade state and the last key request type. Plain getters and setters carry each value.
 * getHasAllRequiredValues tests two of them, and updateClient forwards the current state with a
 * progress value to an optional ClientCallback. The callback field is transient, so it is not
 * written with the rest.
 */
package ralrovo;

import java.io.Serializable;
import java.util.ArrayList;

public class SensorUpgradeOptions implements Serializable {

    private final static long serialVersionUID = 268435456;
    private static final int INTERNAL_VERSION_ID = 0;

    private ArrayList<CskeyItem> mMergedCsKeyList;



    public ArrayList<CskeyItem> getmMergedCsKeyList() {
        return mMergedCsKeyList;
    }

    public void setmMergedCsKeyList(ArrayList<CskeyItem> mMergedCsKeyList) {
        this.mMergedCsKeyList = mMergedCsKeyList;
    }




    /**
     * True only when version is exactly 6 and peripheralBuildId is nonzero; both int fields start
     * at 0, so both setters must have been called first.
     */
    public boolean getHasAllRequiredValues()  {

        return (getVersion() == 6) && (getPeripheralBuildId() != 0);
    }

    public SensorUpgradeStateEnum getCurrentSensorUpgradeState() {
        return currentSensorUpgradeState;
    }

    public void setCurrentSensorUpgradeState(SensorUpgradeStateEnum currentSensorUpgradeState) {
        this.currentSensorUpgradeState = currentSensorUpgradeState;
    }

    /**
     * Starts as UNKNOWN on every new instance; a field initializer runs during construction
     * wherever the field sits in the class.
     */
    private SensorUpgradeStateEnum currentSensorUpgradeState = SensorUpgradeStateEnum.SENSOR_UPGRADE_STATE_UNKNOWN;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    private int version;

    public ClientCallback getClientCallback() {
        return clientCallback;
    }

    public void setClientCallback(ClientCallback clientCallback) {
        this.clientCallback = clientCallback;
    }

    /**
     * After deserialization this is null, so updateClient does nothing until setClientCallback is
     * called again.
     */
    private transient ClientCallback clientCallback;

    /**
     * Pairs progress with the state stored at the moment of the call, so
     * setCurrentSensorUpgradeState should come first when both change.
     */
    public void updateClient(double progress) {
        if (getClientCallback() != null) {
            getClientCallback().updateUserInterface(currentSensorUpgradeState, progress);
        }
    }

    public SensorUpgradeController.SensorKeyRequestTypeEnum getLastRequestType() {
        return lastRequestType;
    }

    public void setLastRequestType(SensorUpgradeController.SensorKeyRequestTypeEnum lastRequestType) {
        this.lastRequestType = lastRequestType;
    }

    private SensorUpgradeController.SensorKeyRequestTypeEnum lastRequestType;

    public int getPeripheralBuildId() {
        return peripheralBuildId;
    }

    public void setPeripheralBuildId(int peripheralBuildId) {
        this.peripheralBuildId = peripheralBuildId;
    }

    private int peripheralBuildId;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    private String macAddress;

    public int getCrystalTrim() {
        return crystalTrim;
    }

    public void setCrystalTrim(int crystalTrim) {
        this.crystalTrim = crystalTrim;
    }

    private int crystalTrim;

    public String getIdentityRoot() {
        return identityRoot;
    }

    public void setIdentityRoot(String identityRoot) {
        this.identityRoot = identityRoot;
    }

    private String identityRoot;

    public String getEncryptionRoot() {
        return encryptionRoot;
    }

    public void setEncryptionRoot(String encryptionRoot) {
        this.encryptionRoot = encryptionRoot;
    }

    private String encryptionRoot;

    public int getReadControlStatus() {
        return readControlStatus;
    }

    public void setReadControlStatus(int readControlStatus) {
        this.readControlStatus = readControlStatus;
    }

    private int readControlStatus;

    public String getUserKeys() {
        return userKeys;
    }

    public void setUserKeys(String userKeys) {
        this.userKeys = userKeys;
    }

    private String userKeys;

    /**
     * States reported to the client through updateClient, with UNKNOWN as the starting value.
     */
    public enum SensorUpgradeStateEnum {
        SENSOR_UPGRADE_STATE_UNKNOWN, SENSOR_UPGRADE_STATE_PREPARING_BOOT_MODE,
        SENSOR_UPGRADE_STATE_BOOTING_INTO_OTAU_MODE, SENSOR_UPGRADE_STATE_PREPARING_IMAGE_WRITE,
        SENSOR_UPGRADE_STATE_WRITING_IMAGE, SENSOR_UPGRADE_STATE_BOOTING_INTO_APPLICATION_MODE, SENSOR_UPGRADE_STATE_CHECKING_OTAU
    }


}
