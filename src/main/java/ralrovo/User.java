package ralrovo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import ralrovo.exception.CloudException;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.gson.annotations.SerializedName;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public final class User implements Serializable {
    // ---- Serialization ----
    private static final long serialVersionUID = 0x10000000;
    
    private static final int INTERNAL_VERSION_ID = 0;
    
    /**
     * Java serialization hook: fullMetadata is transient, so it is rebuilt from the stored
     * metadataString after the default fields are restored. If the string fails to parse, the
     * error is logged and fullMetadata stays null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
        // Rebuild fullMetadata from the stored string
        try {
            updateMetadataFromMetadataString();
        } catch (JSONException e) {
            Log.BSLog("Could not update metadata string from disk! " + e.getMessage());
        }
    }
    
    // ---- Properties (backed and non-backed) ----
    boolean loadImage() {
        boolean success = true;
        try {
            FileInputStream in = new FileInputStream(getImagePath());
            if(in != null) {
                try {
                    unsafeSetImage(BitmapFactory.decodeStream(in));
                } catch(Exception e) {
                    success = false;
                }
            }
            in.close();
        } catch(Exception e) {
            success = false;
        }
        
        return success;
    }
    
    /**
     * Writes the in-memory avatar as a PNG to the shared image path. PNG is lossless, so the
     * quality argument of 100 has no effect. With no image in memory nothing is written, any older
     * file stays in place, and the result is true.
     */
    boolean saveImage() {
        boolean success = true;
        if(getImage() != null) {
            try {
                FileOutputStream out = new FileOutputStream(getImagePath());
                getImage().compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch(Exception e) {
                success = false;
            }
        }
        return success;
    }
    
    /**
     * Returns File.delete's result, so the result is false when no avatar file exists.
     */
    boolean deleteImage() {
        return getImagePath().delete();
    }
    
    /**
     * All three image methods use this one fixed file under the hidden documents directory, so
     * there is one avatar file per installation.
     */
    File getImagePath() {
        File documentsDirectory = SystemManager.applicationHiddenDocumentsDirectory();
        return new File(documentsDirectory, "user.png");
    }
    
    /**
     * The server's "username" field maps here, and the value includes the account tag; getUsername
     * strips the tag for display.
     */
    @SerializedName(value = "username")
	private String usernameWithTag = null;
    String getUsernameWithTag() {
        return usernameWithTag;
    }
    void setUsernameWithTag(String usernameWithTag) {
    	this.usernameWithTag = usernameWithTag;
	}
    /**
     * User name.
     */
    public String getUsername() {
    	// Cuts the name at the last occurrence of the configured account tag. For example, with
    	// tag "#t" and stored value "alice#t", lastIndexOf returns 5 and the result is "alice".
    	// With no tag present the full stored value is returned. A stored username must already be
    	// set.
    	String subString = SystemManager.shared().getConfig().getAccountTag();
    	int index = getUsernameWithTag().lastIndexOf(subString);
    	if(index != -1) {
    		return getUsernameWithTag().substring(0, index);
    	}
    	return getUsernameWithTag();
    }
    
    @SerializedName(value = "givenName")
    private String firstName = null;

    /**
     * First Name of the user.
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Sets user's first name.
     */
    public void setFirstName(String firstName) {
        // Stamping lastSynced with the current time makes this local edit look newer than the
        // server copy, so the next syncFromServerUser posts it instead of overwriting it.
        this.firstName = firstName;
        setLastSynced(new Date());
    }

    @SerializedName(value = "surname")
    private String lastName = null;

    /**
     * Last Name of the User.
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Sets User's last name.
     */
    public void setLastName(String lastName) {
        // Same timestamp rule as setFirstName: the edit is treated as local and newer on the next
        // sync.
        this.lastName = lastName;
        setLastSynced(new Date());
    }

    /**
     * Always copied from the server in sync, and compared with the availability date in
     * parseOTAUAvailabilityFile.
     */
    @SerializedName(value = "created")
    private Date creationDate = null;

    public Date getCreationDate() {
        return creationDate;
    }
    void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Raw JSON text of every app's metadata, stored under the server's "contents" field. This
     * string is the form that is serialized and sent; fullMetadata is its parsed view and must be
     * kept matching it.
     */
    @SerializedName(value = "contents")
    private String metadataString = null;
    /**
     * Parses before assigning anything, so invalid JSON throws and leaves both fields unchanged. A
     * null or empty string clears fullMetadata but still stores the given string.
     */
    private void setMetadataString(String metadataString) throws JSONException {
        if (metadataString != null && metadataString.length() > 0)
            setFullMetadata(new JSONObject(metadataString));
        else
            setFullMetadata(null);
        this.metadataString = metadataString;
    }

    /**
     * Transient, so neither Java serialization nor Gson fills it; readObject and sync rebuild it
     * by calling updateMetadataFromMetadataString.
     */
    private transient JSONObject fullMetadata = null;
    JSONObject getFullMetadata() {
        return fullMetadata;
    }
    void setFullMetadata(JSONObject fullMetadata) {
        this.fullMetadata = fullMetadata;
    }

    /**
     * Gets a JSONObject containing metadata for the current Application's user and stored in the cloud.
     */
    public JSONObject getMetadata() {
        // Metadata is one JSON object keyed by package name, so several apps can share a single
        // user record. The result is null when no metadata exists, when this package has no key
        // (getJSONObject throws, and the exception is logged), or when the stored value is not an
        // object, such as the JSONObject.NULL written by setMetadata(null).
        Context context =  SystemManager.shared().getConfig().getContext();
        String identifier = context.getPackageName();
        JSONObject metadata = null;
        try {
            if (getFullMetadata() != null) {
                metadata = getFullMetadata().getJSONObject(identifier);
            }
        } catch (JSONException e) {
            Log.BSLog("getMetadata", e);
        }
        return metadata;
    }

    /**
     * Sets the metadata for the current application, stored under the application's package name,
     * and syncs the user with the cloud.
     *
     * @param metadata A json object with the application's metadata, or null to clear it.
     */
    public void setMetadata(JSONObject metadata) {
        Context context =  SystemManager.shared().getConfig().getContext();

        // This package name is the key under which the app's metadata is stored.
        String identifier = context.getPackageName();
        if (getFullMetadata() == null) {
            setFullMetadata(new JSONObject());
        }
        try {
            JSONObject fullMetadata = getFullMetadata();
            // A null argument is stored as JSONObject.NULL, which org.json keeps as an explicit
            // null value instead of dropping the key.
            fullMetadata.put(identifier, metadata == null ? JSONObject.NULL : metadata);
            setFullMetadata(fullMetadata);

            // Assigned directly instead of through setMetadataString, which avoids reparsing the
            // text that was just built from fullMetadata; the two fields still end up matching.
            metadataString = getFullMetadata().toString();
            // The new timestamp makes the following sync treat the local copy as newer, so
            // syncFromServerUser posts it instead of replacing the change with server data.
            setLastSynced(new Date());
            sync(new Callback() {
                @Override
                public void onSuccess() {
                    SystemManager.shared().getCloud().saveUser();
                }
            });
        } catch (JSONException e) {
            Log.BSLog("setMetadata", e);
        }
    }

    /**
     * Reparses the current metadataString to rebuild the transient fullMetadata after
     * deserialization. It throws JSONException when the text is not valid JSON.
     */
    private void updateMetadataFromMetadataString() throws JSONException {
        setMetadataString(metadataString);
    }

    /**
     * Transient, so the avatar is not part of the serialized user; it is kept on disk as a PNG
     * through saveImage and loadImage instead.
     */
    private transient Bitmap image;

    /**
     * Server "lastModified". syncFromServerUser compares it with the server copy to choose between
     * pushing and pulling.
     */
    @SerializedName(value = "lastModified")
    private Date lastSynced = null;
    public Date getLastSynced() {
        return lastSynced;
    }
    void setLastSynced(Date lastSynced) {
        this.lastSynced = lastSynced;
    }

    /**
     * Server "avatarLink". A server copy without it makes syncImageViewFromServerUser upload the
     * local image, and getImageFromServer fails early when it is null.
     */
    @SerializedName(value = "avatarLink")
    private String imageURL = null;
    String getImageURL() {
        return imageURL;
    }
    void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * Server "avatarLinkLastModified". It decides the avatar's sync direction and is reset to null
     * when a download fails, which forces the next sync to download again.
     */
    @SerializedName(value = "avatarLinkLastModified")
    private Date imageLastSynced = null;
    Date getImageLastSynced() {
        return imageLastSynced;
    }
    void setImageLastSynced(Date imageLastSynced) {
        this.imageLastSynced = imageLastSynced;
    }

    /**
     * Copied wholesale from the server copy in updateFromServerUser.
     */
    @SerializedName(value = "externalTokens")
    private ExternalTokens externalTokens;
    public ExternalTokens getExternalTokens() {
        return externalTokens;
    }
	
	public Bitmap getImage() {
	    return image;
	}
	/**
	 * Stores the image in memory, writes it to disk, then queues a sync. The avatar timestamp is
	 * set after the request is queued, and the comparison in syncImageViewFromServerUser happens
	 * only when the response arrives; a local date newer than the server's makes it upload this
	 * image.
	 */
	public void setImage(Bitmap image) {
	    unsafeSetImage(image);
	    saveImage();
	    sync(new Callback() {
	        @Override
	        public void onSuccess() {
	            SystemManager.shared().getCloud().saveUser();
	        }
	    });
	    setImageLastSynced(new Date());
	}
	/**
	 * Changes only the in-memory bitmap, with no disk write, no timestamp and no sync. It is used
	 * when the image comes from disk or from the server.
	 */
	void unsafeSetImage(Bitmap image) {
	    this.image = image;
	}
	
	/**
	 * Not transient, so it is written along with the serialized user. postImage builds its
	 * Authorization header from it and needs it to be non-null.
	 */
	private OAuth2Credential credential = null;
	OAuth2Credential getCredential() {
	    return credential;
	}
	void setCredential(OAuth2Credential credential) {
	    this.credential = credential;
	}
	void clearCredentials() {
	    if(getCredential() != null) {
	        setCredential(null);
	    }
	}
	
	// ---- Methods ----
	void checkForUpdates(final Callback callback) {

        ISODateAdapter dateAdapater = new ISODateAdapter();
        String isoDateString;
        if(getLastCheckForUpdatesTimestamp() != null) {
            // After the first successful check, the window starts at the previous check.
            isoDateString = dateAdapater.serializeToString(getLastCheckForUpdatesTimestamp());
        } else {
            // With no previous check, the window reaches back seven days from now.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DAY_OF_YEAR, -7);
            isoDateString = dateAdapater.serializeToString(cal.getTime());
        }

        Call<UserUpdateBody> call = ServiceGenerator.createService(UserService.class).checkForUpdates(getUsernameWithTag(), isoDateString);

        // Captured before the request, because the timestamp is set only when a successful
        // response is handled. A first run ignores the response flags and syncs the user, all
        // container metadata and then all container data.
        final boolean isInitializing = getLastCheckForUpdatesTimestamp() == null;
        final User finalUser = this;

        call.enqueue(new retrofit2.Callback<UserUpdateBody>() {
            @Override
            public void onResponse(retrofit2.Call<UserUpdateBody> call, retrofit2.Response<UserUpdateBody> response) {
                if (response.isSuccessful()) {
                    UserUpdateBody body = response.body();

                    //If this is our initial check for updates we want to check for everything, not just what's marked for update.
                    //Otherwise we can cherry pick what needs to be updated!

                    //Sync User
                    if (isInitializing || body.username != null || body.lastUpdate != null) {
                        Log.BSLog("Found updates for User ...");
                        finalUser.sync(new Callback() {
                            @Override
                            public void onSuccess() {
                                SystemManager.shared().getCloud().saveUser();
                            }
                        });
                    }

                    if (isInitializing || body.updateContainersMetadata != null) {
                        Log.BSLog("Found updates for Container Metadata ...");
                        // Container metadata is synced through the cloud's current user, not
                        // necessarily this instance. After saving containers and devices, a first
                        // run also pulls every container's data.
                        SystemManager.shared().getCloud().getUser().syncContainers(new Callback() {
                            @Override
                            public void onSuccess() {
                                SystemManager.shared().getContainerManager().saveContainers();
                                SystemManager.shared().getDeviceManager().saveDevices();
                                if (isInitializing) {
                                    SystemManager.shared().getContainerManager().syncContainerData();
                                }
                            }
                        });
                    }

                    // Each listed container gets a data sync. Null entries and entries without an
                    // id are logged and skipped.
                    if (body.updateContainersData != null) {
                        for (UserUpdateContainerBody containerUpdate : body.updateContainersData) {
                            Log.BSLog("Found updates for Container " + (containerUpdate != null ? containerUpdate.containerId : null) + " ...");
                            if (containerUpdate != null && containerUpdate.containerId != null) {
                                SystemManager.shared().getContainerManager().syncContainerData(containerUpdate.containerId);
                            }
                        }
                    }

                    // Every known device is synced on each successful check, whatever the response
                    // says, and the device list is saved after each device succeeds.
                    for(Device device : SystemManager.shared().getDeviceManager().getDevices()) {
                        device.syncDevice(new Callback() {
                            @Override
                            public void onSuccess() {
                                SystemManager.shared().getDeviceManager().saveDevices();
                                super.onSuccess();
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                super.onFailure(throwable);
                            }
                        });
                    }

                    // Set only on a successful response, so a failed check keeps the old start
                    // point and the next call covers the same period again. The field is
                    // serialized with the user, so it survives restarts.
                    setLastCheckForUpdatesTimestamp(new Date());

                    if(callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    Log.BSLog("Failed to sync user with server: " + response.message());
                    if(callback != null) {
                        // Any non-2xx status is reported as an Unknown cloud error with no cause
                        // attached.
                        callback.onFailure(new CloudException.Unknown(null));
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<UserUpdateBody> call, Throwable t) {
                Log.BSLog("Failed to sync user with server: " + t.getMessage());
                if(callback != null) {
                    callback.onFailure(new CloudException.Unknown(t));
                }
            }
        });

        checkIfEligibleForOTU();
	}

    /**
     * Transient AWS client objects, rebuilt on each eligibility check and never serialized.
     */
    private transient CognitoCachingCredentialsProvider credentialsProvider;
    private transient AmazonS3 amazonS3Client;
    private transient TransferUtility transferUtility;
    private transient TransferObserver transferObserver;

    /**
     * Runs only while the user is not yet eligible, so once the flag is true no more downloads
     * happen. It builds an S3 client from Cognito credentials and downloads the availability file
     * into a temporary file in the app cache. The listener parses the file on COMPLETED, logs
     * FAILED and errors, and ignores progress and all other states.
     */
    public void checkIfEligibleForOTU() {
        if(getEligibleForUpgrade() == false) {
            Log.BSLog("Checking eligibility for over the air updates...");
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    SystemManager.shared().getConfig().getContext(),
                    "YOUR_COGNITO_IDENTITY_POOL_ID", // Identity Pool ID
                    Regions.US_EAST_1 // Region
            );
            amazonS3Client = new AmazonS3Client(credentialsProvider);
            amazonS3Client.setRegion(Region.getRegion(Regions.US_EAST_1));
            transferUtility = new TransferUtility(amazonS3Client, SystemManager.shared().getConfig().getContext());

            try {
                final File availibilityFile = File.createTempFile("otau_availability", ".txt", SystemManager.shared().getConfig().getContext().getCacheDir());
                transferObserver = transferUtility.download(
                        "as-server-assets",         // bucket
                        "software/images/otau_availability.txt", // key
                        availibilityFile);  // file
                transferObserver.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState transferState) {
                        switch (transferState) {
                            case COMPLETED:
                                parseOTAUAvailabilityFile(availibilityFile);
                                break;
                            case FAILED:
                                Log.BSLog("Failed to download availibility file");
                                break;
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                    }

                    @Override
                    public void onError(int id, Exception e) {
                        Log.BSLog("Failed to download availibility file", e);
                    }
                });
            }
            catch (IOException e) {
                Log.BSLog("Something went wrong with S3", e);
            }
        }
    }

    /**
     * Reads the stream line by line and appends a newline after each line, so the text always ends
     * with a newline and any CRLF line endings become LF. Closing the reader also closes the
     * stream passed in.
     */
    private static String convertStreamToString(InputStream stream) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();

        return sb.toString();
    }

    /**
     * The temporary file is deleted in the finally block whether or not reading succeeded. The
     * file is a JSON object mapping app ids to release date strings.
     */
    private void parseOTAUAvailabilityFile(File file) {
        if(file != null) {
            String fileString = null;

            try {
                try {
                    FileInputStream inputStream = new FileInputStream(file);
                    fileString = convertStreamToString(inputStream);
                    inputStream.close();
                } catch (IOException e) {
                    Log.BSLog("Error reading local OTAU availability file ", e);
                } catch (Exception e) {
                    Log.BSLog("Error reading local OTAU availability file ", e);
                }
            }
            finally {
                file.delete();
            }

            if(fileString != null) {
                try {
                    JSONObject json = new JSONObject(fileString);
                    String packageName = getApplicationIdForOTAU(SystemManager.shared().getConfig().getContext().getPackageName(), json);
                    if(json.has(packageName)) {
                        String availabilityDateStr = json.getString(packageName);
                        if(availabilityDateStr != null) {
                            // The quoted 'Z' is matched as literal text, not as a time zone, so
                            // the time is read in the device's default time zone.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'Z'");
                            try {
                                Date availabilityDate = dateFormat.parse(availabilityDateStr);
                                if(availabilityDate != null && getCreationDate() != null) {
                                    // Eligible only when the release date is strictly after the
                                    // account creation date. An equal or earlier date stores
                                    // false, so the next checkForUpdates downloads the file again.
                                    // Without a creation date nothing is stored.
                                    Boolean eligibleForUpgrade = availabilityDate.after(getCreationDate());
                                    Log.BSLog("User eligible for upgrade: " + eligibleForUpgrade);
                                    setEligibleForUpgrade(eligibleForUpgrade);
                                }
                            } catch (ParseException e) {
                                // A date that fails to parse is logged and leaves the stored flag
                                // unchanged.
                                Log.BSLog("OTAU availability file does not contain valid value for " + packageName);
                            }
                        }
                    } else {
                        Log.BSLog("OTAU availability file does not contain value for " + packageName);
                    }
                } catch (JSONException e) {
                    Log.BSLog("Error parsing OTAU availability file", e);
                }
            }
        }
    }

    /**
     * Prefers a key with the "-android" suffix when the file has one. For example, with package
     * "a.b" and a key "a.b-android" present, the lookup uses "a.b-android"; otherwise it uses
     * "a.b". A null package name becomes the empty string.
     */
    private String getApplicationIdForOTAU(String packageName, JSONObject json) {
        if(packageName == null) {
            packageName = "";
        } else {
            if(json.has(packageName + "-android")) {
                packageName = packageName + "-android";
            }
        }

        return packageName;
    }

	/**
	 * Fetches the server copy of this user by the tagged username, reconciles the profile and then
	 * the avatar, and reports success as soon as both reconciliations have been started. It does
	 * not wait for the posts or the image download they may queue.
	 */
	void sync(final Callback callback) {
        final User currentUser = this;
        Call<User> call = ServiceGenerator.createService(UserService.class).sync(getUsernameWithTag());
        call.enqueue(new retrofit2.Callback<User>() {
            @Override
            public void onResponse(retrofit2.Call<User> call, retrofit2.Response<User> response) {
                if (response.isSuccessful()) {
                    User user = response.body();

                    try {
                        // The Gson-built user has no fullMetadata until its string is reparsed. If
                        // parsing throws, the next line is skipped, so the creation date is not
                        // copied on that response.
                        user.updateMetadataFromMetadataString();
                        currentUser.setCreationDate(user.getCreationDate());
                    } catch (JSONException e) {
                        Log.BSLog("Could not update metadata string from server! " + e.getMessage());
                    }

                    // The user is saved and the change broadcast only when local fields were
                    // overwritten from the server, not when the local copy was pushed.
                    if(syncFromServerUser(user)) {
                        Log.BSLog("Synced user");
                        SystemManager.shared().getCloud().saveUser();
                        BroadcastManager.sendBroadcast(BroadcastActions.USER_SYNCED_ACTION, null);
                    }

                    // Avatar reconciliation runs on every successful response. The image broadcast
                    // is sent only after a download completes.
                    syncImageViewFromServerUser(user, new Callback() {
                        @Override
                        public void onSuccess() {
                            BroadcastManager.sendBroadcast(BroadcastActions.USER_IMAGE_SYNCED_ACTION, null);
                        }
                    });

                    if(callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    Log.BSLog("Failed to sync user with server: " + response.message());
                    if(callback != null) {
                        callback.onFailure(new CloudException.Unknown(null));
                    }
                }
            }
            @Override
            public void onFailure(retrofit2.Call<User> call, Throwable t) {
                Log.BSLog("Failed to sync user with server: " + t.getMessage());
                if(callback != null) {
                    callback.onFailure(new CloudException.Unknown(t));
                }
            }
        });
    }
    /**
     * Compares only copies with the same tagged username. Equal content adopts the server's
     * timestamp. A strictly newer local lastSynced posts this user as a UserBody, and the outcome
     * of that post is only logged. Any other case overwrites local fields: server newer, equal
     * timestamps with different content, or either timestamp missing. It returns true only for
     * that overwrite.
     */
    private boolean syncFromServerUser(User user) {
        // Figure out which is newest - server or local
        boolean userUpdate = false;
        if(getUsernameWithTag().equals(user.getUsernameWithTag())) {
            if(equals(user)) {
                setLastSynced(user.getLastSynced());
            } else if(getLastSynced() != null && user.getLastSynced() != null && getLastSynced().compareTo(user.getLastSynced()) > 0) {
                // Local user is newer than the server user - we need to push it!
                UserBody userBody = new UserBody(this);
                Call<User> call = ServiceGenerator.createService(UserService.class).post(getUsernameWithTag(), userBody);
                call.enqueue(new retrofit2.Callback<User>() {
                    @Override
                    public void onResponse(retrofit2.Call<User> call, retrofit2.Response<User> response) {
                        if (response.isSuccessful()) {

                            Log.BSLog("Post success");
                        } else {
                            Log.BSLog("Failed to post user to server: " + response.message());
                        }
                    }
                    @Override
                    public void onFailure(retrofit2.Call<User> call, Throwable t) {
                        Log.BSLog("Failed to post user to server: " + t.getMessage());
                    }
                });
            } else {
                userUpdate = true;
                updateFromServerUser(user);
            }
        }
        return userUpdate;
    }

    /**
     * Copies the name fields, external tokens and metadata from the server copy. If the server's
     * metadata string fails to parse, the exception is ignored and the previous metadata is kept.
     */
    private void updateFromServerUser(User user) {
        setLastSynced(user.getLastSynced());
        setFirstName(user.getFirstName());
        setLastName(user.getLastName());
        setExternalTokens(user.getExternalTokens());
        try {
            setMetadataString(user.metadataString);
        } catch(JSONException e) {}
    }
    /**
     * An overload taking a User, not an override of Object.equals. It compares first name, last
     * name and parsed metadata only; the username, dates and avatar are ignored.
     */
    boolean equals(User user) {
        if(Utils.detectChangeBetweenStrings(user.getFirstName(), getFirstName()))
            return false;
        if(Utils.detectChangeBetweenStrings(user.getLastName(), getLastName()))
            return false;
        return !Utils.detectChangeBetweenJSONObjects(user.getFullMetadata(), getFullMetadata());
    }
    // Returns true if the image was missing on the server and posted, or was fetched from the server
    boolean syncImageViewFromServerUser(User user, final Callback callback) {
        boolean userUpdate = false;
        if(getUsernameWithTag().equals(user.getUsernameWithTag())) {
            if(user.getImageURL() == null) {
                Log.BSLog("User image missing on server - posting now");
                postImage(new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.BSLog("Posted user image");
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.BSLog("Failed to post user image");
                    }
                });
                // Counts as an update even though the upload's result arrives later.
                userUpdate = true;
            } else if(equalsImage(user)) {
                setImageLastSynced(user.getImageLastSynced());
            } else if(getImageLastSynced() != null && user.getImageLastSynced() != null && getImageLastSynced().compareTo(user.getImageLastSynced()) > 0) {
                Log.BSLog("Server user image needs update");
                postImage(new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.BSLog("Posted user image");
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.BSLog("Failed to post user image");
                    }
                });
            } else {
                userUpdate = true;
                // Copied before downloading, because getImageFromServer reads the server URL from
                // this instance.
                updateImageFromServerUser(user);
                Log.BSLog("Getting user image from server");
                getImageFromServer(new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.BSLog("Got user image data");
                        if( callback != null ) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.BSLog("Problem getting user image data");
                        // Clearing the date makes the next sync fail the "local is newer" test and
                        // take the download branch again.
                        setImageLastSynced(null);
                        if( callback != null ) {
                            callback.onFailure(t);
                        }
                    }
                });
            }
        }
        return userUpdate;
    }
    private void updateImageFromServerUser(User user) {
        setImageLastSynced(user.getImageLastSynced());
        setImageURL(user.getImageURL());
    }
    /**
     * Two copies match when both the avatar date and the avatar URL are unchanged. Any non-User
     * argument does not match.
     */
    private boolean equalsImage(Object object) {
        if(object instanceof User) {
            User user = (User)object;
            if(Utils.detectChangeBetweenDates(user.getImageLastSynced(), getImageLastSynced()))
                return false;
            if(Utils.detectChangeBetweenStrings(user.getImageURL(), getImageURL()))
                return false;
            return true;
        }
        return false;
    }
	
	/**
	 * Passes the server's container list to ContainerManager, which fills updatedContainers with
	 * the containers it changed. Saving and broadcasting happen only when something changed. The
	 * callback reports success for any 2xx response.
	 */
	void syncContainers(final Callback callback) {
        Call<List<Container>> call = ServiceGenerator.createService(UserService.class).syncContainers(getUsernameWithTag());
        call.enqueue(new retrofit2.Callback<List<Container>>() {
            @Override
            public void onResponse(retrofit2.Call<List<Container>> call, retrofit2.Response<List<Container>> response) {
                if (response.isSuccessful()) {
                    List<Container> containers = response.body();

                    List<Container> updatedContainers = new ArrayList<Container>();
                    ContainerManager containerManager = SystemManager.shared().getContainerManager();

                    if (containerManager.syncContainers(containers, updatedContainers)) {
                        Log.BSLog("Synced containers");
                        containerManager.saveContainers();
                        // The broadcast carries the container itself only when exactly one
                        // changed. For example, with three updated containers the extra is null.
                        BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_SYNCED_ACTION, updatedContainers.size() == 1 ? updatedContainers.get(0) : null, null);
                    }

                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    Log.BSLog("Failed to get users containers: " + response.message());
                    if(callback != null) {
                        callback.onFailure(new CloudException.Unknown(null));
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<List<Container>> call, Throwable t) {
                Log.BSLog("Failed to get users containers: " + t.getMessage());
                if(callback != null) {
                    callback.onFailure(new CloudException.Unknown(t));
                }
            }
        });
    }
	
	/**
	 * A plain OkHttp GET of the avatar URL, sent with no Authorization header. A missing URL fails
	 * immediately with ImageURLMissing and no request is made. Callbacks run on OkHttp's
	 * background thread.
	 */
	void getImageFromServer(final Callback callback) {
        if(getImageURL() == null) {
            if(callback != null) {
                callback.onFailure(new CloudException.ImageURLMissing(null));
            }
        } else {
            OkHttpClient client = new OkHttpClient();
    
            Request request = new Request.Builder()
                    .url(getImageURL())
                    .build();
    
            okhttp3.Call call = client.newCall(request);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                    if(response.isSuccessful()) {
                        InputStream inputStream = response.body().byteStream();
                        // The decoded bitmap is set in memory only and not written through
                        // saveImage. The user is still saved through the cloud object.
                        unsafeSetImage(BitmapFactory.decodeStream(inputStream));
                        SystemManager.shared().getCloud().saveUser();
                        if(callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if(callback != null) {
                            callback.onFailure(new CloudException.Unknown(null));
                        }
                    }
                }
    
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    System.out.println("request failed: " + e.getMessage());
                    // Only a network failure clears the avatar date here; a non-2xx response
                    // leaves it unchanged.
                    setImageLastSynced(null);
                    if (callback != null) {
                        callback.onFailure(new CloudException.Unknown(e));
                    }
                }
            });
        }
    }
    
    /**
     * Uploads the in-memory avatar as PNG in a multipart form field named "avatar". With no image
     * in memory, an empty body is sent. On success the server's avatarLastModified becomes the
     * local avatar date, so the next syncImageViewFromServerUser finds both copies equal.
     */
    void postImage(final Callback callback) {
        MediaType.parse("image/png");
    
        OkHttpClient client = new OkHttpClient();
    
        byte[] byteArray = null;
        if(getImage() != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            getImage().compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
        }
        if(byteArray == null) {
            byteArray = new byte[]{};
        }
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/png"), byteArray);
    
        // The part header is built by hand with a random UUID file name and the byte count. For
        // example, a 2048-byte PNG gives size="2048".
        String nameFormat = "form-data; name=\"avatar\"; filename=\"" + UUID.randomUUID().toString() + ".png\"; size=\"" + byteArray.length + "\"";
    
        Headers imageHeaders = new Headers.Builder()
                .add("Content-Disposition", nameFormat)
                .build();
        final MultipartBody multiPartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(imageHeaders, fileBody)
                .build();
    
        OAuth2Credential credential = getCredential();
    
        // The header value joins the token type and access token with a space, for example "Bearer
        // <token>". The URL is the service base followed by users/<tagged username>/avatar.
        Request request = new Request.Builder()
                .header("Authorization", credential.getTokenType() + " " + credential.getAccessToken())
                .header("Accept", "*/*")
                .url(ServiceGenerator.getBaseURL() + "users/" + getUsernameWithTag() + "/avatar")
                .post(multiPartBody)
                .build();
    
        okhttp3.Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                if(!response.isSuccessful()) {
                    if(callback != null) {
                        callback.onFailure(new CloudException.Unknown(null));
                        return;
                    }
                }
    
                JSONObject jsonObject = null;
                JSONException jsonException = null;
                try {
                    jsonObject = new JSONObject(response.body().string());
                } catch (JSONException e) {
                    jsonException = e;
                }
                if(jsonObject == null) {
                    if (callback != null) {
                        callback.onFailure(new CloudException.Unknown(jsonException));
                    }
                } else {
                    Date avatarDate = null;
                    try {
                        // The server's avatar date is read as an ISO string. A missing key leaves
                        // avatarDate null, which is then reported as a failure.
                        String avatarDateValue = (String) jsonObject.get("avatarLastModified");
                        ISODateAdapter adapter = new ISODateAdapter();
                        avatarDate = adapter.deserializeToDate(avatarDateValue);
                    } catch(JSONException e) {
        
                    }
                    if(avatarDate == null) {
                        if (callback != null) {
                            callback.onFailure(new CloudException.Unknown(jsonException));
                        }
                    } else {
                        setImageLastSynced(avatarDate);
                        SystemManager.shared().getCloud().saveUser();
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }
            }
    
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                if(callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * The server id of the hub registered for this device, set by syncHubs or putHub and used by
     * deleteHub.
     */
    private String userHubId;

    public String getUserHubId() {
        return userHubId;
    }

    public void setUserHubId(String userHubId) {
        this.userHubId = userHubId;
    }

    private String notificationTokenId;

    public String getNotificationTokenId() {
        return notificationTokenId;
    }

    public void setNotificationTokenId(String notificationTokenId) {
        this.notificationTokenId = notificationTokenId;
    }

    /**
     * Replaced with a new list on every successful loadHubs.
     */
    private List<Hub> userHubs;

    public List<Hub> getUserHubs() {
        return userHubs;
    }

    public void setUserHubs(List<Hub> userHubs) {
        this.userHubs = userHubs;
    }

    /**
     * Fetches this user's hubs and stores a fresh copy of the response list in userHubs.
     */
    private void loadHubs(final Callback callback) {
        Call<List<Hub>> call = ServiceGenerator.createService(HubService.class).get(getUsernameWithTag());
        call.enqueue(new retrofit2.Callback<List<Hub>>() {
            @Override
            public void onResponse(retrofit2.Call<List<Hub>> call, retrofit2.Response<List<Hub>> response) {
                if (response.isSuccessful()) {
                    userHubs = new ArrayList<>();
                    userHubs.addAll(response.body());
                    Log.BSLog("Successfully loaded hubs");

                    if (callback != null)
                        callback.onSuccess();
                } else {
                    Log.BSLog("Failed to load hubs from server: " + response.message());
                    if (callback != null) {
                        callback.onFailure(new CloudException.Unknown(null));
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<List<Hub>> call, Throwable t) {
                Log.BSLog("Failed to load hubs from server: " + t.getMessage());
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    /**
     * Registers this device as a hub with the configured app name, the current Firebase token and
     * silent notifications turned off. If reading the token throws, the hub is sent without it.
     * The id returned by the server becomes userHubId.
     */
    private void putHub(final Callback callback) {
        Hub h = new Hub();
        h.setAppName(SystemManager.shared().getConfig().getNotificationsAppName());

        try {
            h.setNotificationTokenId(FirebaseInstanceId.getInstance().getToken());
        } catch(Exception e) {}
        h.setSubscribedToSilentNotifications(false);
        Call<Hub> call = ServiceGenerator.createService(HubService.class).put(getUsernameWithTag(), new HubBody(h));
        call.enqueue(new retrofit2.Callback<Hub>() {
            @Override
            public void onResponse(retrofit2.Call<Hub> call, retrofit2.Response<Hub> response) {
                if (response.isSuccessful()) {
                    setUserHubId(response.body().getHubId());
                    Log.BSLog("Successfully added hub");

                    if (callback != null)
                        callback.onSuccess();
                } else {
                    Log.BSLog("Failed to add hub to server: " + response.message());
                    if (callback != null) {
                        callback.onFailure(new CloudException.Unknown(null));
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<Hub> call, Throwable t) {
                Log.BSLog("Failed to add hub to server: " + t.getMessage());
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    /**
     * Static, so the guard is shared by every User instance. A call made while a sync is running
     * returns at once and never invokes its callback.
     */
    private static Boolean syncingHubs = false;
    public void syncHubs(final Callback callback) {
        if(syncingHubs != true) {
            syncingHubs = true;

            final User user = this;

            // After loading, any hub whose token matches this device's current Firebase token,
            // ignoring case, marks the device as registered; when several match, the last one's id
            // is kept.
            loadHubs(new Callback() {
                @Override
                public void onSuccess() {
                    Boolean thisIsAHub = false;
                    try {
                        if (user.userHubs != null) {
                            for (Hub hub : user.userHubs) {
                                if (hub.getNotificationTokenId() != null && hub.getNotificationTokenId().equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
                                    user.setUserHubId(hub.getHubId());
                                    thisIsAHub = true;
                                }
                            }
                        }
                    } catch(Exception e) {

                    }

                    // No match means this device is registered as a new hub.
                    if(thisIsAHub == false) {
                        Log.BSLog("This device is not registered as a hub ... registering now.");
                        putHub(new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.BSLog("This device is now registered as a hub. hub id: " + user.getUserHubId());
                                syncingHubs = false;
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                Log.BSLog("Could not register device as hub", throwable);
                                syncingHubs = false;
                            }
                        });
                    }

                    // The flag is cleared and success reported as soon as registration is queued,
                    // without waiting for putHub's result.
                    syncingHubs = false;

                    if (callback != null)
                        callback.onSuccess();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (callback != null)
                        callback.onFailure(throwable);

                    syncingHubs = false;
                }
            });
        }
    }

    /**
     * Defaults to a silent notification.
     */
    public void notifyAllHubs(String title, String message, Callback callback) {
        notifyAllHubs(title, message, true, callback);
    }

    /**
     * Sends one notification request to the server for this user; the server delivers it to the
     * user's hubs. A non-2xx status is reported as an Unknown cloud error.
     */
    public void notifyAllHubs(String title, String message, boolean showSilently, final Callback callback) {
        Call<Hub> call = ServiceGenerator.createService(HubService.class).notifyAllHubs(getUsernameWithTag(), new NotificationBody(title, message, showSilently));
        call.enqueue(new retrofit2.Callback<Hub>() {
            @Override
            public void onResponse(retrofit2.Call<Hub> call, retrofit2.Response<Hub> response) {
                if (response.isSuccessful()) {
                    Log.BSLog("Successfully sent notification to all user hubs");

                    if (callback != null)
                        callback.onSuccess();
                } else {
                    Log.BSLog("Failed to send notification to all user hubs: " + response.message());
                    if (callback != null) {
                        callback.onFailure(new CloudException.Unknown(null));
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<Hub> call, Throwable t) {
                Log.BSLog("Failed to add send notification to all uer hubs: " + t.getMessage());
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    /**
     * Deletes the hub with the stored userHubId. The local id is left unchanged after deletion.
     */
    public void deleteHub(final Callback callback) {
        Call<Hub> call = ServiceGenerator.createService(HubService.class).delete(getUsernameWithTag(), getUserHubId());
        call.enqueue(new retrofit2.Callback<Hub>() {
            @Override
            public void onResponse(retrofit2.Call<Hub> call, retrofit2.Response<Hub> response) {
                if (response.isSuccessful()) {
                    Log.BSLog("Successfully deleted hub");

                    if (callback != null)
                        callback.onSuccess();
                } else {
                    Log.BSLog("Failed to delete hub: " + response.message());
                    if (callback != null) {
                        callback.onFailure(new CloudException.Unknown(null));
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<Hub> call, Throwable t) {
                Log.BSLog("Failed to delete hub: " + t.getMessage());
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    public void auditContainers(Callback callback) {
        SystemManager.shared().getContainerManager().auditContainers(callback);
    }

    /**
     * Serialized with the user. Null means no successful check yet, which triggers the seven-day
     * window and a full sync in checkForUpdates.
     */
    private Date lastCheckForUpdatesTimestamp;

    public Date getLastCheckForUpdatesTimestamp() {
        return lastCheckForUpdatesTimestamp;
    }

    public void setLastCheckForUpdatesTimestamp(Date lastCheckForUpdatesTimestamp) {
        this.lastCheckForUpdatesTimestamp = lastCheckForUpdatesTimestamp;
    }

    private Boolean eligibleForUpgrade;

    /**
     * Lazily replaces null with false, so this getter never returns null even though the setter
     * accepts null.
     */
    public Boolean getEligibleForUpgrade() {
        if(eligibleForUpgrade == null) {
            eligibleForUpgrade = false;
        }
        return this.eligibleForUpgrade;
    }

    public void setEligibleForUpgrade(Boolean eligibleForUpgrade) {
        this.eligibleForUpgrade = eligibleForUpgrade;
    }

    public void setExternalTokens(ExternalTokens externalTokens) {
        this.externalTokens = externalTokens;
    }
}
