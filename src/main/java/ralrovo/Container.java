/*
 * Holds one cloud-synced container: its name, type, per-app JSON metadata, avatar image, the
 * serial of a linked sensor device and the locally collected data-point lists. Gson maps the
 * annotated fields to the server's container JSON. Java serialization writes the whole object to
 * disk, and readObject rebuilds the transient controllers, the parsed metadata and the device
 * link. The setters for name, metadata and image ask the current user to sync containers when a
 * value changes. syncFromServerContainer and syncImageViewFromServerContainer compare a server
 * copy by content and timestamp, then post the local copy, adopt the server's copy, or only
 * refresh the stamp. Image transfers use OkHttp directly, while container bodies go through a
 * Retrofit service.
 */
package ralrovo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import ralrovo.exception.CloudException;
import ralrovo.exception.ContainerException;
import ralrovo.exception.DeviceNotReadyForUpgradeException;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The containers that the user uses. Every container has a type and can optionally be linked to a device for data purposes. The
 * containers are a general utility for storing key information in the cloud.
 */

public final class Container implements Serializable {
    /**
     * Equals 268435456; changing it makes containers serialized under the old value unreadable by
     * ObjectInputStream.
     */
    private static final long serialVersionUID = 1 << 28;
    private static final int INTERNAL_VERSION_ID = 0;
    private transient Bitmap image;
    /**
     * Transient, so Java serialization does not restore it; readObject creates this controller and
     * the other two again, each bound to this container.
     */
    private transient PagingController pagingController = new PagingController(this);
    private transient AveragingController averagingController = new AveragingController(this);
    private transient LinkingController linkingController = new LinkingController(this);

    @SerializedName("name")
    private String name = null;

    /**
     * Raw JSON text holding the metadata of every app, one entry per package name. fullMetadata is
     * its parsed form, and setMetadataString and setMetadata keep the two in step.
     */
    @SerializedName("contents")
    private String metadataString = null;
    /** What this process last posted. */
    private transient ContainerBody postedBody;

    private transient JSONObject fullMetadata = null;

    @SerializedName("containerId")
    private String identifier = null;

    @SerializedName("containerType")
    private String containerType = null;

    @SerializedName("ownerUsername")
    private String ownerUsernameWithTag = null;

    /**
     * Server modification time; syncFromServerContainer compares it with the server copy's value
     * to decide which side wins.
     */
    @SerializedName("lastModified")
    private Date lastSynced = null;

    @SerializedName("avatarLink")
    private String imageURL = null;

    @SerializedName("avatarLastModified")
    private Date imageLastSynced = null;

    private transient Device device = null;

    /**
     * Serial list as sent by the server. Code acts on it only when it has exactly one element, and
     * copies that entry into linkedDeviceSerialNumber, which this object uses and persists.
     */
    @SerializedName("linkedDevices")
    private List<String> linkedDeviceSerialNumbers = null;
    private String linkedDeviceSerialNumber = null;

    /**
     * The data-point lists are not transient, so they are written to disk with the container; only
     * addBatteryPoint sets a point's parent container.
     */
    private List<DataPoint.BatteryDataPoint> batteryData = new ArrayList<>();
    private List<DataPoint.EnvironmentalDataPoint> environmentalData = new ArrayList<>();
    private List<DataPoint.ConnectionDataPoint> connectionData = new ArrayList<>();
    private List<DataPoint.AccelerometerDataPoint> accelerometerData = new ArrayList<>();
    private List<DataPoint.MovingActivityDataPoint> movingActivityData = new ArrayList<>();
    private List<DataPoint.ActivityDataPoint> activityData = new ArrayList<>();
    private List<DataPoint.ErrorCodeDataPoint> errorCodeData = new ArrayList<>();
    private List<DataPoint.PIODataPoint> PIOData = new ArrayList<>();
    private List<DataPoint.AIODataPoint> AIOData = new ArrayList<>();

    @SerializedName("tag")
    private Object tag = null;

    /**
     * Package name of the app that created the container, read by isCompatible.
     */
    @SerializedName("appName")
    private String creator = null;


    // custom metadata values
    private static String isProximityEnabledKey = "isProximityEnabled";
    /**
     * These keys live inside this app's own metadata object, not at the top level of fullMetadata.
     */
    private static String isMotionEnabledKey = "isMotionEnabled";
    private static String lastUsageResetKey = "lastUsageReset";

    /**
     * Initiate a new container
     */
    public Container() throws ContainerException.UserLoggedOut {
        // Needs a logged-in user: a null username aborts construction with UserLoggedOut before an
        // identifier is assigned.
        this.setOwnerUsernameWithTag(SystemManager.shared().getCloud().getUser().getUsernameWithTag());
        if (this.getOwnerUsernameWithTag() == null) {
            throw new ContainerException.UserLoggedOut(null);
        }
        // A fresh random UUID, so each new container also gets its own image file name from
        // getImagePath.
        this.setIdentifier(UUID.randomUUID().toString());
        this.setCreator(SystemManager.shared().getConfig().getContext().getPackageName());
    }

    /**
     * Copies the identity fields, then pulls name, type, metadata, link and lastSynced through
     * updateFromServerContainer, which uses the non-syncing setName so no sync request is made.
     */
    Container(final Container copiedContainer) {
        this.setIdentifier(copiedContainer.getIdentifier());
        this.setOwnerUsernameWithTag(copiedContainer.getOwnerUsernameWithTag());
        this.setCreator(copiedContainer.creator);
        this.updateFromServerContainer(copiedContainer);
    }

    // MARK: Serialization
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores the non-transient fields first. The steps below rebuild what Java serialization
        // skips, since this class's field initializers do not run on deserialization.
        in.defaultReadObject();

        this.pagingController = new PagingController(this);
        this.averagingController = new AveragingController(this);
        this.linkingController = new LinkingController(this);

        try {
            // Re-parses metadataString into fullMetadata; on bad JSON the error is only logged and
            // fullMetadata stays null.
            updateMetadataFromMetadataString();
        } catch (JSONException e) {
            Log.BSLog("Could not update metadata string from disk! " + e.getMessage());
        }

        // Looks up the device by the persisted serial, or creates a placeholder, so getDevice
        // works after loading from disk.
        this.restoreDeviceLink();
    }

    /**
     * Returns false when the file is missing, cannot be read or cannot be decoded; any exception
     * is swallowed. A failed decode still replaces the in-memory image with null.
     */
    boolean loadImage() {
        boolean success = false;
        try {
            FileInputStream fis = new FileInputStream(this.getImagePath());
            Bitmap image = BitmapFactory.decodeStream(fis);
            this.unsafeSetImage(image);
            success = image != null;
            fis.close();
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Writes the image as PNG to getImagePath. With no image nothing is written and true is
     * returned, so false means only a failed write.
     */
    boolean saveImage() {
        boolean success = true;
        if (this.getImage() != null) {
            try {
                FileOutputStream fos = new FileOutputStream(this.getImagePath());
                this.getImage().compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();

            } catch (Exception e) {
                success = false;
            }
        }

        return success;
    }

    boolean deleteImage() {
        // Returns File.delete's result, which is false when no file exists.
        return this.getImagePath().delete();
    }

    File getImagePath() {
        // The file name is the identifier plus ".png"; an identifier "abc" gives abc.png in the
        // hidden documents directory.
        File pathFile = SystemManager.applicationHiddenDocumentsDirectory();
        String filePathString = this.getIdentifier() + ".png";
        return new File(pathFile, filePathString);
    }

    // MARK: Getters and setters
    public PagingController getPagingController() {
        return pagingController;
    }

    public AveragingController getAveragingController() {
        return averagingController;
    }

    public LinkingController getLinkingController() {
        return linkingController;
    }

    /**
     * Friendly name of the container.
     *
     * @return A container's name as {@link String}
     */
    public String getName() {
        return name;
    }

    /**
     * Set the container name
     * @param newName the new name of the container
     */
    public void setName(final String newName) {
        // Sync is requested when the stored name is null or differs. A null stored name triggers
        // it even when newName is also null, and setting "Kitchen" twice syncs only the first
        // time.
        final boolean sync = this.name == null || !this.name.equals(newName);
        setName(newName, sync);
    }

    private void setName(final String newName, boolean sync) {
        this.name = newName;

        if (sync) {
            // Passes a null callback, so the outcome is not reported. lastSynced is then set to
            // now, so this copy counts as newer than the server's at the next sync.
            SystemManager.shared().getCloud().getUser().syncContainers(null);
            this.setLastSynced(new Date());
        }
    }

    private void setMetadataString(final String metadata) throws JSONException {
        // Null or empty text clears fullMetadata. Text that fails to parse throws before either
        // field changes, so both keep their old values.
        if (metadata != null && metadata.length() > 0) {
            this.setFullMetadata(new JSONObject(metadata));
        } else {
            this.setFullMetadata(null);
        }
        this.metadataString = metadata;
    }

    JSONObject getFullMetadata() {
        return fullMetadata;
    }

    void setFullMetadata(JSONObject metadata) {
        this.fullMetadata = metadata;
    }

    /**
     * Returns the container metadata as a JSON Object.
     * For simple metadata values such as strings and numbers, we recommend using the getMetadataInt, getMetadataDouble, and
     * getMetadataString methods
     *
     * @return container metadata in JSON format.
     */
    public JSONObject getMetadata() {
        // Each app's metadata lives under its own package name inside fullMetadata, so apps
        // sharing a container do not overwrite each other's entries.
        String key = SystemManager.shared().getConfig().getContext().getPackageName();

        JSONObject metadata = null;
        try {
            if (this.getFullMetadata() != null) {
                // A missing key, or a value that is not an object, throws JSONException; the
                // exception is logged and null is returned.
                metadata = this.getFullMetadata().getJSONObject(key);
            }
        } catch (JSONException e) {
            Log.BSLog("getMetadata", e);
        }
        return metadata;
    }

    /**
     * Sets the container metadata.
     *
     * @param metadata container metadata in JSON format
     */
    public void setMetadata(JSONObject metadata) {
        // metadata must be non-null here because toString is called on it. Sync is skipped only
        // when the stored text equals the new object's text.
        final boolean sync = this.metadataString == null || !this.metadataString.equals(metadata.toString());
        this.setMetadata(metadata, sync);
    }

    private void setMetadata(JSONObject metadata, boolean sync) {
        String packageName = SystemManager.shared().getConfig().getContext().getPackageName();

        if (this.getFullMetadata() == null) {
            this.setFullMetadata(new JSONObject());
        }
        try {
            JSONObject fullMetadata = this.getFullMetadata();
            // Null is stored as JSONObject.NULL, so the package key stays present with a JSON null
            // value.
            fullMetadata.put(packageName, (metadata == null ? JSONObject.NULL : metadata));
            this.setFullMetadata(fullMetadata);
            // Rebuilding the text from the whole document keeps metadataString and fullMetadata in
            // agreement for serialization and sync comparison.
            this.metadataString = this.getFullMetadata().toString();

            if (sync) {
                SystemManager.shared().getCloud().getUser().syncContainers(null);
                this.setLastSynced(new Date());
            }
        } catch (JSONException e) {
            Log.BSLog("Could not set metadata", e);
        }
    }

    /**
     * org.json coerces compatible values: a stored 3.7 returns 3 and a string "12" returns 12,
     * while "abc" makes getInt throw and the default is returned.
     */
    public int getMetadataInt(String key, int defaultValue) {
        int metadataInt = defaultValue;
        JSONObject obj = this.getMetadata();
        if (obj != null && obj.has(key)) {
            try {
                metadataInt = obj.getInt(key);
            } catch (JSONException e) {
            }
        }
        return metadataInt;
    }

    /**
     * Missing metadata, a missing key and a value that cannot be converted all return
     * defaultValue.
     */
    public double getMetadataDouble(String key, double defaultValue) {
        double metadataDouble = defaultValue;
        JSONObject obj = this.getMetadata();
        if (obj != null && obj.has(key)) {
            try {
                metadataDouble = obj.getDouble(key);
            } catch (JSONException e) {
            }
        }
        return metadataDouble;
    }

    /**
     * getString also turns non-string values into text, so a stored number 5 returns "5".
     */
    public String getMetadataString(String key, String defaultValue) {
        String metadataString = defaultValue;
        JSONObject obj = this.getMetadata();
        if (obj != null && obj.has(key)) {
            try {
                metadataString = obj.getString(key);
            } catch (JSONException e) {
            }

        }
        return metadataString;
    }

    void updateMetadataFromMetadataString() throws JSONException {
        // Re-applies the stored text, rebuilding fullMetadata from it; readObject calls this after
        // deserialization.
        this.setMetadataString(this.metadataString);
    }

    /**
     * Unique identifier for the container. UUID Format String.
     *
     * @return the container identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(final String type){
        this.containerType = type;
    }

    void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    String getOwnerUsernameWithTag() {
        return ownerUsernameWithTag;
    }

    void setOwnerUsernameWithTag(final String ownerUsernameWithTag) {
        this.ownerUsernameWithTag = ownerUsernameWithTag;
    }

    public String getOwnerUsername() {
        String tag = SystemManager.shared().getConfig().getAccountTag();
        int endIdx = this.getOwnerUsernameWithTag().lastIndexOf(tag);
        if (endIdx != -1) {
            return this.getOwnerUsernameWithTag().substring(0, endIdx);
        }
        return this.getOwnerUsernameWithTag();
    }

    String getImageURL() {
        return imageURL;
    }

    void setImageURL(final String imageURL) {
        this.imageURL = imageURL;
    }

    Date getImageLastSynced() {
        return imageLastSynced;
    }

    void setImageLastSynced(final Date lastSynced) {
        this.imageLastSynced = lastSynced;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap newImage) {
        // Bitmap.equals is object identity, so any different Bitmap instance, or a null current
        // image, requests a sync; the image is saved to disk either way.
        final boolean sync = !(this.image != null && this.image.equals(newImage));

        this.unsafeSetImage(newImage);

        this.saveImage();
        if (sync) {
            SystemManager.shared().getCloud().getUser().syncContainers(null);
        }

        // The image date moves to now even without a sync, which makes the local image newer than
        // the server's at the next image sync.
        this.setImageLastSynced(new Date());
    }

    /**
     * Sets the field only, with no disk write, no sync and no date change; used while loading or
     * downloading.
     */
    void unsafeSetImage(Bitmap image) {
        this.image = image;
    }

    public Date getLastSynced() {
        return lastSynced;
    }

    void setLastSynced(final Date lastSynced) {
        this.lastSynced = lastSynced;
    }

    public Device getDevice() {
        return this.device;
    }

    private void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Serial number of the sensor device linked to the container.
     *
     * @return the linked device serial number as {@link String}
     */
    public String getLinkedDeviceSerialNumber() {
        return linkedDeviceSerialNumber;
    }

    void setLinkedDeviceSerialNumber(final String linkedDeviceSerialNumber) {
        this.linkedDeviceSerialNumber = linkedDeviceSerialNumber;
    }

    /**
     * Get battery point data
     *
     * @return battery points
     */
    public List<DataPoint.BatteryDataPoint> getBatteryData() {
        return batteryData;
    }

    void setBatteryData(List<DataPoint.BatteryDataPoint> batteryData) {
        this.batteryData = batteryData;
    }

    /**
     * Get environmental point data
     *
     * @return environmental points
     */
    public List<DataPoint.EnvironmentalDataPoint> getEnvironmentalData() {
        return environmentalData;
    }

    void setEnvironmentalData(List<DataPoint.EnvironmentalDataPoint> environmentalData) {
        this.environmentalData = environmentalData;
    }

    /**
     * Get connection data point
     *
     * @return connection points
     */
    public List<DataPoint.ConnectionDataPoint> getConnectionData() {
        return connectionData;
    }

    void setConnectionData(List<DataPoint.ConnectionDataPoint> connectionData) {
        this.connectionData = connectionData;
    }

    /**
     * Get accelerometer point data
     *
     * @return accelerometer points
     */
    public List<DataPoint.AccelerometerDataPoint> getAccelerometerData() {
        return accelerometerData;
    }

    void setAccelerometerData(List<DataPoint.AccelerometerDataPoint> accelerometerData) {
        this.accelerometerData = accelerometerData;
    }

    /**
     * Moving activity point data
     *
     * @return moving activity points
     */
    public List<DataPoint.MovingActivityDataPoint> getMovingActivityData() {
        return movingActivityData;
    }

    void setMovingActivityData(List<DataPoint.MovingActivityDataPoint> movingActivityData) {
        this.movingActivityData = movingActivityData;
    }

    public List<DataPoint.ActivityDataPoint> getActivityData() {
        return activityData;
    }

    void setActivityData(List<DataPoint.ActivityDataPoint> activityData) {
        this.activityData = activityData;
    }

    public List<DataPoint.ErrorCodeDataPoint> getErrorCodeData() {
        // A null list is replaced by an empty one before it is returned, so addErrorCodeDataPoint
        // always has a list to add to.
        if (this.errorCodeData == null) {
            this.errorCodeData = new ArrayList<>();
        }
        return errorCodeData;
    }

    void setErrorCodeData(List<DataPoint.ErrorCodeDataPoint> errorCodeData) {
        this.errorCodeData = errorCodeData;
    }

    public List<DataPoint.PIODataPoint> getPIOData() {
        return PIOData;
    }

    void setPIOData(List<DataPoint.PIODataPoint> PIOData) {
        this.PIOData = PIOData;
    }

    public List<DataPoint.AIODataPoint> getAIOData() {
        return AIOData;
    }

    void setAIOData(List<DataPoint.AIODataPoint> AIOData) {
        this.AIOData = AIOData;
    }

    /**
     * Tag property is an arbitrary Object that applications can attach to the container.
     *
     * @return Tag as {@link Object}
     */
    public Object getTag() {
        return tag;
    }

    /**
     * @param tag Tag as {@link Object}
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    // MARK: Device API
    public void beginSensorUpgrade(ClientCallback callback) throws DeviceNotReadyForUpgradeException {
        // Without a linked device the call does nothing and the callback is not invoked.
        if (this.getDevice() != null) {
            this.getDevice().beginSensorUpgrade(callback);
        }
    }

    public boolean inOverTheAirUpgradeMode() {
        if (this.getDevice() != null) {
            return this.getDevice().isInOverTheAirUpdateMode();
        }
        return false;
    }

    // MARK: Compatibility
    String getCreator() {
        return creator;
    }

    void setCreator(final String creator) {
        this.creator = creator;
    }

    boolean isCompatible() {
        String identifier = SystemManager.shared().getConfig().getContext().getPackageName();
        // True when the host app is one of two fixed package names, when the container has no
        // recorded creator, or when this app created it.
        return identifier.equals("com.acoustic_stream.as_android_framework")
                || identifier.equals("com.ralrovo.humiditrak")
                || this.getCreator() == null
                || this.getCreator().length() == 0
                || this.getCreator().equals(identifier);
    }

    // MARK: Syncing
    boolean syncFromServerContainer(final Container serverContainer) {

        boolean needUpdate = false;

        // General rule for synchronization:
        // Last modification date always wins

        // Does not make any sense to compare containers with different identifier
        if (this.getIdentifier().equals(serverContainer.getIdentifier())) {

            // Both containers are same
            if (this.equals(serverContainer)) {
                // Uses the Container overload, which compares only name, type, parsed metadata and
                // link. Timestamps play no part there, so equal content just adopts the server
                // date.
                this.setLastSynced(serverContainer.getLastSynced());    // Same object, just update last synced field and go on
                needUpdate = false;
            }

            // Server container is older, or holds only this app's last post and the link kept here
            // (the server dates it later than a change made here meanwhile). Post the local version
            else if (this.getLastSynced() != null && serverContainer.getLastSynced() != null && (this.getLastSynced().compareTo(serverContainer.getLastSynced()) > 0
                    || this.holdsLastPost(serverContainer))) {
                // Reached when the local date is later, or when holdsLastPost shows the server
                // still holds exactly what this process last posted. Both dates must be non-null;
                // a null on either side falls through to adopting the server copy.
                final ContainerBody myContainerBody = new ContainerBody(this);
                // Remembered so holdsLastPost can recognise this content on the server at a later
                // sync.
                this.postedBody = myContainerBody;
                final ContainerService service = ServiceGenerator.createService(ContainerService.class);
                final Container myContainer = this;
                // Kept for a reference comparison in the response. Every setLastSynced call after
                // the post replaces the Date object, so a different reference means a local change
                // happened in the meantime.
                final Date postedStamp = this.getLastSynced();
                service.post(
                        this.getIdentifier(),
                        myContainerBody
                ).enqueue(
                        new retrofit2.Callback<Container>() {
                            @Override
                            public void onResponse(Call<Container> call, final Response<Container> response) {
                                if (response.isSuccessful()) {
                                    Log.BSLog("Post success");
                                    // The server's returned timestamp replaces the local one, so
                                    // the next comparison sees both copies as equal in time. A
                                    // change made here after the post stays newer than the post.
                                    final Date serverStamp = response.body().getLastSynced();
                                    if (myContainer.getLastSynced() == postedStamp) {
                                        myContainer.setLastSynced(serverStamp);
                                    } else if (!myContainer.getLastSynced().after(serverStamp)) {
                                        // Suppose the server returns T and a change here meanwhile
                                        // set L, with L not after T. The stamp becomes T plus 1
                                        // ms, so the local change still wins next time; if L is
                                        // after T it is left as it is.
                                        myContainer.setLastSynced(new Date(serverStamp.getTime() + 1));
                                    }
                                } else {
                                    Log.BSLog("Failed to post container to server: " + response.message());
                                }
                            }

                            @Override
                            public void onFailure(Call<Container> call, final Throwable t) {
                                Log.BSLog("Failed to post container to server: " + t.getMessage());
                            }
                        }
                );
                needUpdate = false;
            }

            // Server container is newer. Need to update with fresh data
            else {
                // The server copy overwrites local content, and true tells the caller that this
                // container changed.
                needUpdate = true;
                updateFromServerContainer(serverContainer);
            }
        }
        return needUpdate;
    }

    /**
     * The server content matches the last post when its first linked serial equals the local
     * serial and its name, type and metadata text equal those in the posted body. Before any post
     * it returns false.
     */
    private boolean holdsLastPost(final Container serverContainer) {
        final List<String> serials = serverContainer.linkedDeviceSerialNumbers;
        final String serial = serials == null || serials.isEmpty() ? null : serials.get(0);
        return this.postedBody != null && !Utils.detectChangeBetweenStrings(serial, this.getLinkedDeviceSerialNumber())
                && !Utils.detectChangeBetweenStrings(serverContainer.getName(), this.postedBody.name)
                && !Utils.detectChangeBetweenStrings(serverContainer.getContainerType(), this.postedBody.containerType)
                && !Utils.detectChangeBetweenStrings(serverContainer.metadataString, this.postedBody.metadataString);
    }

    /** This is an overload, not Object.equals. */
    boolean equals(final Container aContainer) {
        // Container is changed, if any of these fields are different:
        // Name, Container Type, Serialized Metadata, Linked Device

        if (Utils.detectChangeBetweenStrings(aContainer.getName(), this.getName())) {
            return false;
        }

        if (Utils.detectChangeBetweenStrings(aContainer.getContainerType(), this.getContainerType())) {
            return false;
        }

        if (Utils.detectChangeBetweenJSONObjects(aContainer.getFullMetadata(), this.getFullMetadata())) {
            return false;
        }

        // Only a single serial is compared. With more than one, the link is logged and treated as
        // unchanged, so the result rests on the other fields.
        if (aContainer.linkedDeviceSerialNumbers != null && aContainer.linkedDeviceSerialNumbers.size() != 0) {
            if (aContainer.linkedDeviceSerialNumbers.size() == 1) {
                String newSerialNumber = aContainer.linkedDeviceSerialNumbers.get(0);
                if (Utils.detectChangeBetweenStrings(this.getLinkedDeviceSerialNumber(), newSerialNumber)) {
                    return false;
                }
            } else {
                Log.BSLog("CRITICAL ERROR: Container " + this.getIdentifier() + " has multiple devices linked");
            }
        } else {
            // A server copy without serials differs whenever a device or a serial is linked here.
            if (this.getDevice() != null || this.getLinkedDeviceSerialNumber() != null) {
                return false;
            }
        }

        return true;
    }

    private void updateFromServerContainer(final Container aContainer) {
        // Synchronize container names instantly without calling backend and make sure last sync time is also updated
        this.setLastSynced(aContainer.getLastSynced());
        this.setName(aContainer.getName(), false);

        this.setContainerType(aContainer.getContainerType());

        try {
            // A parse failure is ignored, and the previous metadata stays in place.
            this.setMetadataString(aContainer.metadataString);
        } catch (JSONException e) {
        }

        if (aContainer.linkedDeviceSerialNumbers != null && aContainer.linkedDeviceSerialNumbers.size() != 0) {
            if (aContainer.linkedDeviceSerialNumbers.size() == 1) {
                String newSerialNumber = aContainer.linkedDeviceSerialNumbers.get(0);
                // Only a changed serial relinks. The new serial is stored first, so
                // restoreDeviceLink finds the matching device or creates a placeholder.
                if (Utils.detectChangeBetweenStrings(this.getLinkedDeviceSerialNumber(), newSerialNumber)) {
                    this.setLinkedDeviceSerialNumber(newSerialNumber);
                    this.restoreDeviceLink();
                }
            } else {
                Log.BSLog("CRITICAL ERROR: Container " + this.getIdentifier() + " has multiple devices linked");
            }
        } else {
            if (this.getDevice() != null || this.getLinkedDeviceSerialNumber() != null) {
                this.restoreDeviceLink();
            }
        }
    }

    /**
     * Compares image URL and date to pick one of four outcomes. If the server has no image, the
     * local one is posted. If date and URL match, only the date is adopted. If the local date is
     * later, it posts. Otherwise it downloads. Returns true only for the first and last, and only
     * the download uses callback.
     */
    boolean syncImageViewFromServerContainer(final Container aContainer, final Callback callback) {
        boolean container_updated = false;
        // This function will update and post any changes made to Container image

        // Does not make any sense to compare containers with different identifier
        if (this.getIdentifier().equals(aContainer.getIdentifier())) {
            if (aContainer.getImageURL() == null) {
                Log.BSLog("Container image missing on server - posting now");
                this.postImage(new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.BSLog("Posted container image");
                    }

                    @Override
                    public void onFailure(final Throwable error) {
                        Log.BSLog("Failed to post container image", error);
                    }
                });
                container_updated = true;
            } else if (this.equalsImage(aContainer)) {
                this.setImageLastSynced(aContainer.getImageLastSynced());

                // No need to do anything, server already has current version
            } else if (this.getImageLastSynced() != null && aContainer.getImageLastSynced() != null && this.getImageLastSynced().compareTo(aContainer.getImageLastSynced()) > 0) {                //Cloud container image is older, post current version to cloud
                this.postImage(new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(final Throwable error) {
                        Log.BSLog("Failed to container image", error);
                    }
                });
            } else {
                // Server container image is newer. Download it
                this.updateImageFromServerContainer(aContainer);
                // URL and date are adopted before the download, so getImageFromServer fetches the
                // server's URL.
                this.getImageFromServer(new Callback() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(final Throwable e) {
                        Log.BSLog("Problem getting container image data", e);
                        // Clearing the date means the next image sync cannot take the post branch,
                        // which needs a local date, so the download is tried again.
                        Container.this.setImageLastSynced(null);
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }
                });
                container_updated = true;
            }
        }
        return container_updated;
    }

    private void updateImageFromServerContainer(final Container aContainer) {
        this.setImageLastSynced(aContainer.getImageLastSynced());
        this.setImageURL(aContainer.getImageURL());
    }

    private boolean equalsImage(final Object o) {
        if (o instanceof Container) {
            final Container aContainer = (Container) o;

            // Images count as equal only when both the date and the URL match.
            if (
                    Utils.detectChangeBetweenDates(aContainer.getImageLastSynced(), this.getImageLastSynced())
                            || Utils.detectChangeBetweenStrings(aContainer.getImageURL(), this.getImageURL())) {
                return false;
            }

            return true;
        }
        return false;
    }

    void getImageFromServer(final Callback callback) {
        // Without a URL the failure is reported at once on the calling thread and no request is
        // made.
        if (this.getImageURL() == null) {
            if (callback != null) {
                callback.onFailure(new CloudException.ImageURLMissing(null));
            }
            return;
        }

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(this.getImageURL())
                .build();

        // OkHttp's enqueue runs these callbacks on a background thread, so the image field and the
        // file are updated off the caller's thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final okhttp3.Call call, final IOException e) {
                System.out.println("request failed: " + e.getMessage());
                // As in the sync failure path, the cleared date forces another download attempt at
                // the next image sync.
                Container.this.setImageLastSynced(null);
                if (callback != null) {
                    callback.onFailure(new CloudException.Unknown(e));
                }
            }

            @Override
            public void onResponse(final okhttp3.Call call, final okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    InputStream inputStream = response.body().byteStream();

                    // If decoding fails the image becomes null, saveImage then writes nothing, and
                    // success is still reported.
                    Container.this.unsafeSetImage(BitmapFactory.decodeStream(inputStream));
                    Container.this.saveImage();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(new CloudException.Unknown(null));
                    }
                }
            }
        });
    }

    /**
     * Uploads the current image as a multipart form part named avatar, then stores the server's
     * avatarLastModified as imageLastSynced.
     */
    void postImage(final Callback callback) {
        MediaType mediaType = MediaType.parse("image/png");
        OkHttpClient client = new OkHttpClient();

        // Pull image as bytes
        byte[] data = null;
        if (this.getImage() != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the bytes.
            this.getImage().compress(Bitmap.CompressFormat.PNG, 100, stream);
            data = stream.toByteArray();
        }

        if (data == null) {
            // With no image, an empty body is sent and the request still goes out.
            data = new byte[0];
        }

        RequestBody imageBody = RequestBody.create(MediaType.parse("image/png"), data);

        // Each upload gets a new random file name. The size field is the byte count, for example
        // "0" for an empty body.
        String identifier = UUID.randomUUID().toString();
        String fileName = identifier + ".png";
        String size = Integer.toString(data.length);
        String disposition = "form-data; name=\"avatar\"; filename=\"" + fileName + "\"; size=\"" + size + "\"";
        Headers headers = new Headers.Builder()
                .add("Content-Disposition", disposition)
                .build();

        MultipartBody req = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(headers, imageBody)
                .build();

        // The Authorization value is the token type, a space and the access token, for example
        // "Bearer abc" for type Bearer and token abc; a logged-in user's credential is needed.
        OAuth2Credential credential = SystemManager.shared().getCloud().getUser().getCredential();

        Request request = new Request.Builder()
                .header("Authorization", credential.getTokenType() + " " + credential.getAccessToken())
                .header("Accept", "*/*")
                .url(ServiceGenerator.getBaseURL() + "containers/" + this.getIdentifier() + "/avatar")
                .post(req)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final okhttp3.Call call, final IOException e) {
                if (callback != null) {
                    callback.onFailure(new CloudException.Unknown(e));
                }
            }

            @Override
            public void onResponse(final okhttp3.Call call, final okhttp3.Response response) throws IOException {
                if (!response.isSuccessful() && callback != null) {
                    callback.onFailure(new CloudException.Unknown(new Throwable(response.message())));
                }

                String resultJSONString = response.body().string();

                JSONObject userJSONObject = null;
                JSONException error = null;
                try {
                    // A body that is not a JSON object ends in onFailure with the parse error.
                    userJSONObject = new JSONObject(resultJSONString);
                } catch (JSONException e) {
                    error = e;
                    userJSONObject = null;
                }

                if (userJSONObject == null) {
                    if (callback != null) {
                        callback.onFailure(new CloudException.Unknown(error));
                    }
                    return;
                }

                Date date = null;
                try {
                    String prop = "avatarLastModified";
                    // A missing avatarLastModified throws JSONException, so the date stays null
                    // and onFailure is called.
                    String value = (String) userJSONObject.get(prop);
                    date = (new ISODateAdapter()).deserializeToDate(value);
                } catch (JSONException e) {
                    error = e;
                }

                if (date == null) {
                    if (callback != null) {
                        callback.onFailure(new CloudException.Unknown(error));
                    }
                    return;
                }

                Container.this.setImageLastSynced(date);
                // Persists all containers so the new image date survives a restart.
                SystemManager.shared().getContainerManager().saveContainers();
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Links the device from the device manager whose serial equals the stored one; if several
     * match, the last one in iteration order wins.
     */
    void restoreDeviceLink() {
        if (this.getLinkedDeviceSerialNumber() != null) {
            for (final Device aDevice : SystemManager.shared().getDeviceManager().getDevices()) {
                if (aDevice.getSerialNumber().equals(this.getLinkedDeviceSerialNumber())) {
                    this.unsafeSetLink(aDevice);
                }
            }
        }

        // A linked serial with no matching device gets a placeholder Device with that serial. A
        // container that is linked to nothing stays so.
        if (this.getDevice() == null && this.getLinkedDeviceSerialNumber() != null) {
            Device aDevice = new Device(null);
            aDevice.setSerialNumber(this.getLinkedDeviceSerialNumber());
            // Registering the placeholder with the device manager lets later restoreDeviceLink
            // calls find it instead of creating another.
            SystemManager.shared().getDeviceManager().addDevice(aDevice);
            this.unsafeSetLink(aDevice);
        }
    }

    /**
     * Keeps both sides in step. A device sets the serial, the device and the device's back
     * reference; null clears the old device's back reference, then both local fields.
     */
    void unsafeSetLink(final Device aDevice) {
        if (aDevice != null) {
            this.setLinkedDeviceSerialNumber(aDevice.getSerialNumber());
            this.setDevice(aDevice);
            aDevice.setContainer(this);
        } else {
            if (Container.this.getDevice() != null) {
                Container.this.getDevice().setContainer(null);
            }
            this.setDevice(null);
            this.setLinkedDeviceSerialNumber(null);
        }
    }

    void addEnvironmentalDataPoint(final DataPoint.EnvironmentalDataPoint dataPoint) {
        this.getEnvironmentalData().add(dataPoint);
    }

    void addConnectionDataPoint(final DataPoint.ConnectionDataPoint dataPoint) {
        this.getConnectionData().add(dataPoint);
    }

    void addAccelerometerDataPoint(final DataPoint.AccelerometerDataPoint dataPoint) {
        this.getAccelerometerData().add(dataPoint);
    }

    void addMovingActivityDataPoint(final DataPoint.MovingActivityDataPoint dataPoint) {
        this.getMovingActivityData().add(dataPoint);
    }

    void addActivityDataPoint(final DataPoint.ActivityDataPoint dataPoint) {
        this.getActivityData().add(dataPoint);
    }

    void addBatteryPoint(final DataPoint.BatteryDataPoint dataPoint) {
        // Only battery points get a back reference to this container.
        dataPoint.setParentContainer(this);
        this.getBatteryData().add(dataPoint);
    }

    /**
     * Guards loadBatteryDataPoints, so a second call while a request is pending does nothing; both
     * callbacks reset the flag, so a failed load can be retried.
     */
    boolean loadingBatteryData = false;

    /**
     * calls server if the current battery data is shallow
     */
    public void updateBatteryAverage() {
        // Zero or one stored point counts as too little data for an average.
        if (this.getBatteryData().size() <= 1) {
            this.loadBatteryDataPoints();
        }
    }

    private void loadBatteryDataPoints() {
        if (!loadingBatteryData) {
            loadingBatteryData = true;
            final Container finalContainer = this;
            // Requests the last 40 battery points, with no date bounds.
            this.getPagingController().getBatteryData(null, null, 40, PagingController.PagingType.PAGING_TYPE_LAST, new PagingController.PagingCallback() {
                @Override
                public void onSuccess(PagingController.PagingResponse response) {
                    PagingController.BatteryPagingResponse batteryPagingResponse = (PagingController.BatteryPagingResponse) response;
                    // A single existing point is dropped only when the server returned points. One
                    // local point plus 40 fetched leaves 40; with an empty response the local
                    // point stays.
                    if (Container.this.getBatteryData().size()==1 && batteryPagingResponse.getBatteryDataPoints().size() > 0) {
                        Container.this.getBatteryData().clear();
                    }
                    for (DataPoint.BatteryDataPoint batteryDataPoint : batteryPagingResponse.getBatteryDataPoints()) {
                        batteryDataPoint.setParentContainer(finalContainer);
                        Container.this.getBatteryData().add(batteryDataPoint);
                    }
                    loadingBatteryData = false;
                    Log.BSLog("Loaded " + batteryPagingResponse.getBatteryDataPoints().size() + " recent battery values from container " + finalContainer.name);
                }

                @Override
                public void onFailure(Throwable error) {
                    Log.BSLog("Failed to load battery data from cloud for container " + Container.this.getName(), error);
                    loadingBatteryData = false;
                }
            });
        }
    }

    void addErrorCodeDataPoint(final DataPoint.ErrorCodeDataPoint dataPoint) {
        this.getErrorCodeData().add(dataPoint);
    }

    public void handleOTAUDeepLinkRecovery(String validationID, String digestString) {
        // Precondition: a device must be linked, since device is dereferenced directly.
        this.device.recoverSensorUpgrade(validationID, digestString);
    }

    public boolean isProximityEnabled() {
        boolean value = false;
        JSONObject metadata = getMetadata();
        try {
            // No metadata, a missing key or a non-boolean value yields false.
            value = metadata != null && metadata.getBoolean(isProximityEnabledKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    public void setProximityEnabled(boolean value) {
        writeMetadata(isProximityEnabledKey, value);
    }

    public boolean isMotionEnabled() {
        boolean value = false;
        JSONObject metadata = getMetadata();
        try {
            // Same rules as isProximityEnabled: false when the metadata or the key is missing, or
            // when the value cannot be read as a boolean.
            value = metadata != null && metadata.getBoolean(isMotionEnabledKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    public void setMotionEnabled(boolean value) {
        writeMetadata(isMotionEnabledKey, value);
    }


    public Date getLastUsageReset() {
        Date date = null;
        JSONObject metadata = getMetadata();
        try {
            // The value is stored as epoch milliseconds. If the metadata or the key is missing,
            // "now" is returned rather than null.
            date = metadata == null ? new Date() : new Date(metadata.getLong(lastUsageResetKey));
        } catch (JSONException e) {
            e.printStackTrace();
            date = new Date();
        }

        return date;
    }

    public void setLastUsageReset(Date date) {
        // Stored as epoch milliseconds, the form getLastUsageReset reads; date must be non-null.
        writeMetadata(lastUsageResetKey, date.getTime());
    }

    /**
     * Read-modify-write of this app's metadata object. Missing metadata starts a new object, then
     * the public setMetadata stores it and requests a sync when the text changed.
     */
    private void writeMetadata(String key, Object value) {
        JSONObject metadata = getMetadata();

        if (metadata == null) { metadata = new JSONObject(); }

        try {
            // A failed put is only printed, and the unchanged object is still written back.
            metadata.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setMetadata(metadata);
    }
}
