package ralrovo;

import com.google.a.a.c_2;

import java.util.Date;

class DeviceBody {
    @c_2(a="serialNumber")
    public String serialNumber;
    @c_2(a="metadata")
    public String metadataString;
    @c_2(a="hardwareVersion")
    public String hardwareVersion;
    @c_2(a="softwareVersion")
    public String softwareVersion;
    @c_2(a="lastModified")
    public Date lastModified;
    @c_2(a="deviceType")
    public String type;

    /**
     * Metadata is sent as its string form; a device type with no matching case leaves type null.
     */
    DeviceBody(Device source) {
        this.serialNumber = source.getSerialNumber();
        if (source.getFullMetadata() != null) {
            this.metadataString = source.getFullMetadata().toString();
        }
        this.hardwareVersion = source.getHardwareRevision();
        this.softwareVersion = source.getSoftwareRevision();
        this.lastModified = source.getLastModified();
        Device.DeviceType deviceType = source.getType();
        switch (deviceType) {
            case DEVICE_TYPE_RALROVO:
                this.type = "Ralrovo";
                break;
            case DEVICE_TYPE_ALMERO:
                this.type = "Almero";
                break;
            case DEVICE_TYPE_TAYLOR:
                this.type = "Taylor";
                break;
            case DEVICE_TYPE_SOFTWARE:
                this.type = "Software";
                break;
            case DEVICE_TYPE_TKL:
                this.type = "TKL";
                break;
        }
    }
}
