/*
 * Builds the JSON body that DeviceService.put and post send from a Device. Plain fields are
 * copied, the full metadata is stored as its toString text, and the device type enum becomes a
 * fixed display name.
 */
package ralrovo;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

class DeviceBody {
    @SerializedName("serialNumber")
    public String serialNumber;
    @SerializedName("metadata")
    public String metadataString;
    @SerializedName("hardwareVersion")
    public String hardwareVersion;
    @SerializedName("softwareVersion")
    public String softwareVersion;
    @SerializedName("lastModified")
    public Date lastModified;
    @SerializedName("deviceType")
    public String type;

    DeviceBody(Device source) {
        this.serialNumber = source.getSerialNumber();
        // Without metadata, metadataString stays null.
        if (source.getFullMetadata() != null) {
            this.metadataString = source.getFullMetadata().toString();
        }
        this.hardwareVersion = source.getHardwareRevision();
        this.softwareVersion = source.getSoftwareRevision();
        this.lastModified = source.getLastModified();
        Device.DeviceType deviceType = source.getType();
        // A type constant not handled in this switch leaves type null.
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
