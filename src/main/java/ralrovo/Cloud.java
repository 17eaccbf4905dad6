package ralrovo;

import android.os.AsyncTask;

import ralrovo.exception.CloudException;
import ralrovo.purchasing.PurchasingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * All functions related to cloud operations are available through an object of this class.
 * When a user is authenticated, a synchronization with the cloud will occur at regular intervals.
 */
@SuppressWarnings("unused,WeakerAccess")
public final class Cloud {

    /**
     * Valid user status values.
     */
    public enum UserState {
        /**
         * User has not been authenticated.
         */
        USER_STATE_LOGGED_OUT,

        /**
         * Currently authenticating a user.
         */
        USER_STATE_LOGGING_IN,

        /**
         * User has been authenticated.
         */
        USER_STATE_LOGGED_IN

    }

    /**
     * Shared by loadUser and saveUser so that a read never sees a file that is only half written.
     */
    static final Object saveLock = new Object();

    private UserState userStatus = UserState.USER_STATE_LOGGED_OUT;
    private User user = null;
    private SyncManager syncManager = null;
    private PUTQueue PUTQueue = null;

    /**
     * Restores the saved user from disk and counts it as logged in only when a credential was
     * saved with it.
     */
    Cloud() {

        this.userStatus = UserState.USER_STATE_LOGGED_OUT;
        loadUser();

        // A user restored without a credential is treated as logged out: its file is deleted and
        // the user is dropped, so the start goes on as with nobody saved.
        if (user != null && user.getCredential() != null) {
            Log.BSLog("User credential is restored");

            this.userStatus = UserState.USER_STATE_LOGGED_IN;
        } else {
            Log.BSLog("User credential is missing!");

            // user object may exist, but no credentials
            deleteSavedUser();
            user = null;
        }

        // Both managers are always created, even when nobody is logged in.
        this.syncManager = new SyncManager();
        this.PUTQueue = new PUTQueue();

        // retrieve saved queue
        if (this.user != null)
            this.PUTQueue.loadPUTs();

        // this will allow for PUTs to persist even when the user is logged out
        PUTQueue.start();
    }

    /**
     * Valid user status values.
     */
    public UserState getUserStatus() {
        return userStatus;
    }

    private void setUserStatus(UserState status) {
        this.userStatus = status;
    }

    /**
     * Once a user is authenticated, a {@code User} object is used to access the data representing the user.
     */
    public User getUser() {
        return this.user;
    }

    void setUser(User user) {
        this.user = user;
    }

    /**
     * @see SyncManager
     */
    SyncManager getSyncManager() {
        return syncManager;
    }

    /**
     * @see PUTQueue
     */
    PUTQueue getPUTQueue() {
        return PUTQueue;
    }

    /**
     * Authenticate a user.
     *
     * @param username The username for a user, without the account tag.
     * @param password The account password.
     * @param callback Use this to inspect the success or failure of the operation.
     */
    public void login(String username, String password, Callback callback) {
        login(username, password, null /* authServer */, callback);
    }

    /**
     * Authenticate a user with a third-party partner.
     *
     * @param username   The username for a user, without the account tag.
     * @param password   The account password.
     * @param partnerTag The partner tag for this partner.
     * @param callback   Use this to inspect the success or failure of the operation.
     */
    public void login(String username, String password, String partnerTag, final Callback callback) {

        // Any current user is cleared first, and the login goes ahead once that teardown is done,
        // so the teardown cannot clear the new user.
        if (user != null) {
            unsafeLogout(new Callback() {
                @Override
                public void onSuccess() {
                    authenticate(username, password, partnerTag, callback);
                }
            });
        } else {
            authenticate(username, password, partnerTag, callback);
        }
    }

    private void authenticate(String username, String password, String partnerTag, final Callback callback) {

        Log.BSLog("Logging user in");

        userStatus = UserState.USER_STATE_LOGGING_IN;

        // The account tag is appended to the name, for example "anna" with tag "+ralrovo" gives
        // "anna+ralrovo". A null tag appends the text "null".
        final String usernameWithTag = username + SystemManager.shared().getConfig().getAccountTag();

        LoginService loginService = ServiceGenerator.createService(LoginService.class, usernameWithTag, password);

        OAuth2Body oAuth2Body = new OAuth2Body("password");

        Call<OAuth2Credential> call;
        // A null partnerTag uses the plain OAuth endpoint. Otherwise the tag is passed as the
        // authServer path segment.
        if (partnerTag == null)
            call = loginService.basicLogin(oAuth2Body);
        else
            call = loginService.partnerLogin(partnerTag, oAuth2Body);

        call.enqueue(new retrofit2.Callback<OAuth2Credential>() {
            @Override
            public void onResponse(Call<OAuth2Credential> call, Response<OAuth2Credential> response) {

                if (response.isSuccessful()) {
                    Log.BSLog("Successfully authenticated user");

                    OAuth2Credential credential = response.body();

                    // A fresh User replaces any earlier one. It is saved before the status becomes
                    // logged in, but the save runs in the background and can finish later.
                    user = new User();
                    user.setUsernameWithTag(usernameWithTag);
                    user.setCredential(credential);

                    saveUser();
                    userStatus = UserState.USER_STATE_LOGGED_IN;
                    syncManager.start();

                    if (SystemManager.shared().getConfig().getBLESupported()) {
                        SystemManager.shared().getBLEManager().startAggressiveScanning();
                        SystemManager.shared().getBLEManager().startKeepAlive();
                    }

                    if (callback != null)
                        callback.onSuccess();
                } else {
                    // Any response that is not successful comes back as Unknown, with no cause
                    // attached.
                    Log.BSLog("Failed to authenticate user: " + response.message());

                    userStatus = UserState.USER_STATE_LOGGED_OUT;

                    if (callback != null)
                        callback.onFailure(new CloudException.Unknown(null));
                }
            }

            @Override
            public void onFailure(Call<OAuth2Credential> call, Throwable t) {
                Log.BSLog("Failed to authenticate user", t);

                userStatus = UserState.USER_STATE_LOGGED_OUT;

                if (callback != null)
                    callback.onFailure(new CloudException.Unknown(t));
            }
        });
    }

    /**
     * Log a user out.
     */
    public void logout() {
        unsafeLogout(null);
    }

    /**
     * Log a user out.
     *
     * @param callback Use this to inspect the success or failure of the operation.
     */
    public void logout(Callback callback) {
        unsafeLogout(callback);
    }

    /**
     * Serialized as the OAuth2 request body. The field name grant_type is the JSON key, so it must
     * not be renamed.
     */
    class OAuth2Body {

        private String grant_type;

        /**
         * Empty constructor for the JSON library.
         */
        public OAuth2Body() {
        }

        public OAuth2Body(String grantType) {
            grant_type = grantType;
        }
    }

    /**
     * Use this function to register a new user.
     *
     * @param userInfo A dictionary of information for the new user. Expected keys are described by {@link UserInfoCheck}.
     * @param callback Use this to inspect the success or failure of the operation.
     */
    public void registerNewUser(Map<String, String> userInfo, final Callback callback) {
        registerNewUser(userInfo, null, callback);
    }

    /**
     * Use this function to register a new user.
     *
     * @param userInfo   A dictionary of information for the new user. Expected keys are described by {@link UserInfoCheck}.
     * @param partnerTag The partner tag for this partner.
     * @param callback   Use this to inspect the success or failure of the operation.
     */
    public void registerNewUser(Map<String, String> userInfo, String partnerTag, final Callback callback) {

        Log.BSLog("Registering new user");

        // Nothing is sent when validation fails. The check's own error goes straight to the
        // callback.
        Throwable error = UserInfoCheck.check(userInfo);
        if (error != null) {

            if (callback != null)
                callback.onFailure(error);
        } else {

            ISODateAdapter iso8601DateAdapter = new ISODateAdapter();

            String creationDateString = iso8601DateAdapter.serializeToString(new Date());

            // The email is lowercased, so registration uses the lowercase form while login uses
            // the username exactly as given. This assumes an "email" key exists.
            String emailAddress = userInfo.get("email").toLowerCase();

            String usernameWithTag = emailAddress + SystemManager.shared().getConfig().getAccountTag();

            UserBody userBody = new UserBody();
            userBody.firstName = userInfo.get("firstname");
            userBody.lastName = userInfo.get("lastname");
            userBody.emailAddress = emailAddress;
            userBody.username = usernameWithTag;
            userBody.creationDateString = creationDateString;

            UserService userService = ServiceGenerator.createService(UserService.class, userBody.username, userInfo.get("password"));

            Call<UserBody> put;
            if (partnerTag == null)
                put = userService.put(userBody.username, userBody);
            else
                put = userService.partnerPut(userBody.username, partnerTag, userBody);

            put.enqueue(new retrofit2.Callback<UserBody>() {
                @Override
                public void onResponse(Call<UserBody> call, Response<UserBody> response) {

                    if (response.isSuccessful()) {
                        Log.BSLog("Successfully registered new user");

                        if (callback != null)
                            callback.onSuccess();
                    } else {
                        Log.BSLog("Failed to register new user");

                        CloudException error;

                        // A 422 status from the server is reported as AccountAlreadyExists. Every
                        // other failure comes back as Unknown.
                        if (response.raw().code() == 422)
                            error = new CloudException.AccountAlreadyExists(null);
                        else
                            error = new CloudException.Unknown(null);

                        if (callback != null)
                            callback.onFailure(error);
                    }
                }

                @Override
                public void onFailure(Call<UserBody> call, Throwable error) {
                    Log.BSLog("Failed to register new user: " + error.getMessage());

                    if (callback != null)
                        callback.onFailure(new CloudException.Unknown(error));
                }
            });
        }
    }

    /**
     * Send a cloud password reset email to a user.
     *
     * @param emailAddress The email address for the account.
     * @param callback     The {@link Callback} used for callback.
     */
    @SuppressWarnings("unused")
    public void sendPasswordResetEmail(String emailAddress, final Callback callback) {

        // This throws if no account tag is set, because equals is called on it.
        String accountTag = SystemManager.shared().getConfig().getAccountTag();
        String usernameWithTag = emailAddress + accountTag;
        UserService userService = ServiceGenerator.createServiceWithoutToken(UserService.class);

        // Any tag other than these three leaves brand as null.
        String brand = null;
        if (accountTag.equals("+taylor"))
            brand = "Taylor";
        else if (accountTag.equals("+ralrovo"))
            brand = "Ralrovo";
        else if (accountTag.equals("+boveda"))
            brand = "Boveda";

        Call<PasswordResetBody> post = userService.post(usernameWithTag, new PasswordResetBody(emailAddress), brand);

        post.enqueue(new retrofit2.Callback<PasswordResetBody>() {

            @Override
            public void onResponse(Call<PasswordResetBody> call, Response<PasswordResetBody> response) {

                if (response.isSuccessful()) {
                    Log.BSLog("Successfully sent password reset email");

                    if (callback != null)
                        callback.onSuccess();
                } else {
                    Log.BSLog("Failed to send password reset email");

                    if (callback != null)
                        callback.onFailure(new CloudException.Unknown(null));
                }
            }

            @Override
            public void onFailure(Call<PasswordResetBody> call, Throwable error) {

                Log.BSLog("Failed to send password reset email: " + error.getMessage());

                if (callback != null)
                    callback.onFailure(new CloudException.Unknown(error));
            }
        });
    }

    interface LoginService {

        @POST("users/oauth")
        Call<OAuth2Credential> basicLogin(@Body OAuth2Body body);

        @POST("users/oauth/{authServer}")
        Call<OAuth2Credential> partnerLogin(@Path("authServer") String authServer, @Body OAuth2Body body);
    }

    /**
     * Does nothing when no user is loaded, and the callback is then never called. Otherwise logout
     * finishes only after deleteHub reports back, whether it succeeded or failed.
     */
    void unsafeLogout(final Callback callback) {

        Log.BSLog("Logging user out");

        // Following this, asynch operation(s) will occur, before logout completes.
        if (user != null) {

            user.setLastCheckForUpdatesTimestamp(null);

            user.deleteHub(new Callback() {
                @Override
                public void onSuccess() {
                    user.clearCredentials();
                    executeLogout(callback);
                }

                @Override
                public void onFailure(Throwable error) {
                    user.clearCredentials();
                    executeLogout(callback);
                }
            });

        }
    }

    /**
     * Order matters: the status and saved file go first, then auto-connect is turned off before
     * the devices are reset, so none of them reconnect afterwards.
     */
    void executeLogout(Callback callback) {
        userStatus = UserState.USER_STATE_LOGGED_OUT;

        deleteSavedUser();

        for (Device device : SystemManager.shared().getDeviceManager().getDevices())
            device.setAutoConnect(false);

        PUTQueue.clearQueue();
        getSyncManager().stop();
        SystemManager.shared().getDeviceManager().resetDevices();
        SystemManager.shared().getContainerManager().resetContainers();

        if (SystemManager.shared().getConfig().getBLESupported()) {
            SystemManager.shared().getBLEQueue().clearCommandQueue();
            SystemManager.shared().getBLEManager().stopAggressiveScanning();
        }

        if (callback != null)
            callback.onSuccess();
    }

    /**
     * A missing or unreadable file is only logged, and the user stays null. The streams are not
     * closed if readObject throws.
     */
    void loadUser() {

        User u = null;

        try {
            synchronized (saveLock) {
                FileInputStream FileInputStream = new FileInputStream(getDataPath());
                ObjectInputStream ObjectInputStream = new ObjectInputStream(FileInputStream);

                u = (User) ObjectInputStream.readObject();

                ObjectInputStream.close();
                FileInputStream.close();
            }
        } catch (IOException e) {
            Log.BSLog("Error loading user", e);
        } catch (ClassNotFoundException e) {
            Log.BSLog("Error loading user", e);
        }

        if (u != null) {
            u.loadImage();
            setUser(u);
        } else
            Log.BSLog("Failed to load user!");
    }

    /**
     * Writes in the background under saveLock. This throws, and the exception is not caught, if
     * getUser is null when the task runs.
     */
    void saveUser() {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (saveLock) {
                        FileOutputStream fileOutputStream = new FileOutputStream(getDataPath());
                        ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);

                        objectOutputStream.writeObject(getUser());

                        objectOutputStream.close();
                        fileOutputStream.close();

                        getUser().saveImage();
                    }
                } catch (IOException e) {
                    Log.BSLog("Failed to save user!");
                }
            }
        });
    }

    /**
     * The image is deleted through the current in-memory user, so this runs before user is
     * replaced.
     */
    void deleteSavedUser() {

        getDataPath().delete();

        if (getUser() != null)
            getUser().deleteImage();
    }

    /**
     * Fixed file name "user" inside the hidden documents directory.
     */
    File getDataPath() {

        File hidden = SystemManager.applicationHiddenDocumentsDirectory();

        return new File(hidden, "user");
    }

    /**
     * Get a {@link PurchasingManager.Builder} object for creating a {@link PurchasingManager}.
     *
     * @return A new {@link PurchasingManager.Builder} object.
     */
    @SuppressWarnings("unused")
    public PurchasingManager.Builder getPurchasingManagerBuilder() {
        return PurchasingManager.builder();
    }
}
