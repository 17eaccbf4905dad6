/*
 * Holds the Bluetooth GATT service and characteristic UUIDs as lowercase strings. There are device
 * information, battery and over-the-air update entries, an older set of environmental, warning and
 * tracking entries, and a v3 set. Because they are lowercase, they equal the output of
 * java.util.UUID.toString(), but not uppercase UUID text. Several names share one value, so a
 * comparison against one of these names also matches every alias.
 */
package ralrovo;

public final class BLEDefinitions {

    /**
     * Values ending in -0000-1000-8000-00805f9b34fb use the Bluetooth base UUID, so each one is a
     * standard 16-bit assigned number widened to 128 bits.
     */
    public static final String ASModelNoCharactUUID = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String ASSerialNoCharactUUID = "00002a25-0000-1000-8000-00805f9b34fb";
    /**
     * Same string as ASOTAUVersionCharacteristicUUID.
     */
    public static final String ASOTAVersionCharactUUID = "00001011-d102-11e1-9b23-00025b00a5a5";
    public static final String ASManNameCharactUUID = "00002a29-0000-1000-8000-00805f9b34fb";
    public static final String ASHardwareRevCharactUUID = "00002a27-0000-1000-8000-00805f9b34fb";

    public static final String ASDevInfoServiceUUID = "0000180a-0000-1000-8000-00805f9b34fb";

    /**
     * Same string as ASOTAUKeyBlockCharacteristicUUID.
     */
    public static final String ASReadCSBlockCharactUUID = "00001018-d102-11e1-9b23-00025b00a5a5";
    /**
     * Same string as ASOTAUDataTransferCharacteristicUUID.
     */
    public static final String ASDataTransferCharactUUID = "00001014-d102-11e1-9b23-00025b00a5a5";
    /**
     * Same string as ASOTAUCurrentAppCharacteristicUUID.
     */
    public static final String ASCurrentAppCharactUUID = "00001013-d102-11e1-9b23-00025b00a5a5";
    public static final String ASErrorCharactUUID = "5d468160-3630-11e5-9b4a-0002a5d5c51b";
    public static final String ASRegistrationCharactUUID = "6e01a5c0-3630-11e5-97c0-0002a5d5c51b";
    public static final String ASFirmwareRevCharactUUID = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String ASSoftwareRevCharactUUID = "00002a28-0000-1000-8000-00805f9b34fb";
    public static final String ASSystemIDCharactUUID = "00002a23-0000-1000-8000-00805f9b34fb";
    /**
     * The OTAU values share the -d102-11e1-9b23-00025b00a5a5 suffix and differ only in the first
     * group, so a check that ignores the first group would mix them up.
     */
    public static final String ASOTAUControlTransferCharacteristicUUID = "00001015-d102-11e1-9b23-00025b00a5a5";
    public static final String ASOTAUDataTransferCharacteristicUUID = "00001014-d102-11e1-9b23-00025b00a5a5";
    public static final String ASOTAUKeyBlockCharacteristicUUID = "00001018-d102-11e1-9b23-00025b00a5a5";
    public static final String ASOTAUKeyCharacteristicUUID = "00001017-d102-11e1-9b23-00025b00a5a5";
    public static final String ASOTAUVersionCharacteristicUUID = "00001011-d102-11e1-9b23-00025b00a5a5";
    public static final String ASOTAUCurrentAppCharacteristicUUID = "00001013-d102-11e1-9b23-00025b00a5a5";

    //Environmental charcteristics
    public static final String ASEnvDataCharactUUID = "21a8aa20-3630-11e5-9c4c-0002a5d5c51b";
    /**
     * The environmental, warning and tracking entries, and ASServiceUUID, all end in
     * -0002a5d5c51b.
     */
    public static final String ASEnvRealtimeCharactUUID = "466ac280-3630-11e5-8e99-0002a5d5c51b";
    public static final String ASEnvMeasIntervalCharactUUID = "38e61100-3630-11e5-81cc-0002a5d5c51b";
    public static final String ASEnvAlertIntervalCharactUUID = "3d1b5640-3630-11e5-9b71-0002a5d5c51b";
    public static final String ASEnvAlarmLimitsCharactUUID = "42e37080-3630-11e5-b2c0-0002a5d5c51b";

    //ASWarning charcteristics
    public static final String ASBlinkCharactUUID = "69cad9e0-3630-11e5-b752-0002a5d5c51b";
    public static final String ASPIOCharactUUID = "616afdc0-3630-11e5-b95c-0002a5d5c51b";
    public static final String ASAIOCharactUUID = "663d6d60-3630-11e5-a427-0002a5d5c51b";

    //ASTracking characteristics
    public static final String ASAccEnableCharactUUID = "543bbf40-3630-11e5-9f31-0002a5d5c51b";
    public static final String ASAccDataCharactUUID = "4b8e1140-3630-11e5-9012-0002a5d5c51b";
    public static final String ASAccActivityCharactUUID = "4fcaf7a0-3630-11e5-974a-0002a5d5c51b";
    public static final String ASAccThresholdCharactUUID = "57be7d60-3630-11e5-a315-0002a5d5c51b";
	
	//ASTracking service
	public static final String ASServiceUUID = "5a6b1c40-362f-11e5-afb5-0002a5d5c51b";

    //OTA Update Services
    public static final String ASOTAServiceUUID = "00001016-d102-11e1-9b23-00025b00a5a5";

    //OTAU Boot mode services
    public static final String ASOTAUBootServiceUUID = "00001010-d102-11e1-9b23-00025b00a5a5";
    /**
     * Same string as ASOTAServiceUUID, so the application service and the OTA service cannot be
     * told apart by UUID.
     */
    public static final String ASOTAUApplicationServiceUUID = "00001016-d102-11e1-9b23-00025b00a5a5";

    //Battery Information
    public static final String ASBatteryServiceUUID = "0000180f-0000-1000-8000-00805f9b34fb";
    /**
     * Standard battery pair in base-UUID form, like the device information entries.
     */
    public static final String ASBatteryCharactUUID = "00002a19-0000-1000-8000-00805f9b34fb";

    // v3 service and characteristics
    public static final String ASServiceUUIDv3 = "c6edd504-3e96-11e6-ac61-9e71128cae77";
    /**
     * Every v3 value ends in -9e71128cae77, and none equals an older value, so the old and v3 sets
     * never collide.
     */
    public static final String ASAIOCharacteristicUUIDv3 = "5030c410-3e9d-11e6-ac61-9e71128cae77";

    public static final String ASAccelerometerModeCharacteristicUUIDv3 = "5030bcfe-3e9d-11e6-ac61-9e71128cae77";
    public static final String ASActivityBufferCharacteristicUUIDv3 = "5030bb5a-3e9d-11e6-ac61-9e71128cae77";
    public static final String ASActivityBufferSizeCharacteristicUUIDv3 = "5030bc2c-3e9d-11e6-ac61-9e71128cae77";
    public static final String ASEnvironmentalMeasurementBufferCharacteristicUUIDv3 = "5030b0ba-3e9d-11e6-ac61-9e71128cae77";
    public static final String ASEnvironmentalMeasurementBufferSizeCharacteristicUUIDv3 = "5030b45c-3e9d-11e6-ac61-9e71128cae77";
    public static final String ASEnvironmentalMeasurementIntervalCharacteristicUUIDv3 = "5030b5b0-3e9d-11e6-ac61-9e71128cae77";
    public static final String ASImpactBufferCharacteristicUUIDv3 = "5030b98e-3e9d-11e6-ac61-9e71128cae77";
    public static final String ASImpactBufferSizeCharacteristicUUIDv3 = "5030ba88-3e9d-11e6-ac61-9e71128cae77";
    public static final String ASImpactThresholdCharacteristicUUIDv3 = "5030bdd0-3e9d-11e6-ac61-9e71128cae77";
    public static final String ASPIOBufferCharacteristicUUIDv3 = "5030c26c-3e9d-11e6-ac61-9e71128cae77";
    public static final String ASPIOBufferSizeCharacteristicUUIDv3 = "5030c348-3e9d-11e6-ac61-9e71128cae77";
    public static final String ASBlinkCharacteristicUUIDv3 = "5030c4d8-3e9d-11e6-ac61-9e71128cae77";
    public static final String ASRegistrationCharacteristicUUIDv3 = "5030c5a0-3e9d-11e6-ac61-9e71128cae77";
    public static final String ASTimeSyncCharacteristicUUIDv3 = "480821a6-3ead-11e6-ac61-9e71128cae77";
    public static final String ASErrorStateCharacteristicUUIDv3 = "5030c190-3e9d-11e6-ac61-9e71128cae77";

}
