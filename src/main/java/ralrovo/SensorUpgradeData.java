/*
 * Holds a fixed pair of the latest sensor version string and an image resource id, each stored as
 * passed in, null included.
 */
package ralrovo;

public class SensorUpgradeData {

    private String latestVersion;

    private Integer imageResourceId;

    public SensorUpgradeData(String newVersion, Integer newImageResourceId) {
        this.latestVersion = newVersion;
        this.imageResourceId = newImageResourceId;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public Integer getImageResourceIdh() {
        return imageResourceId;
    }

}
