/*
 * Shows a fading splash image, then walks the user through the features the sensor system needs
 * before opening LoginActivity. checkRequirements is re-entered after every step: each pass either
 * starts one request (Bluetooth enable, a permission, Wi-Fi scanning, location settings) or a
 * dialog and returns, or finds that step already settled in the static flags and moves on. The
 * result handlers (onActivityResult, onRequestPermissionsResult, an alert's OK button, the
 * location settings callback) record the outcome in those flags and call checkRequirements again.
 * The last pass starts the sensor system through AppContext and opens LoginActivity; if a system
 * already exists, the checks are skipped.
 */
package com.almero.humiditrak.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import ralrovo.Config;
import ralrovo.Device;
import ralrovo.SystemManager;

import butterknife.Bind;

import com.logging.core.AppLog;
import com.ralrovo.app.R;
import com.almero.humiditrak.app.AppContext;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.almero.humiditrak.utils.Common;
import com.almero.humiditrak.utils.Constant;
import com.almero.humiditrak.utils.DensityUtil;
import com.almero.humiditrak.utils.SpCache;
import com.freshdesk.hotline.Hotline;
import com.freshdesk.hotline.HotlineConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

/**
 * SplashActivity creates the first UI the user will see when launching the app.
 */
public class SplashActivity extends BaseActivity {

    @Bind(R.id.iv_welcome_bg)
    ImageView iv_welcome_bg;

    /**
     * The flags are static, so they outlive this activity and carry over to any later
     * SplashActivity in the same process; nothing in this class resets them, which keeps a settled
     * step skipped.
     */
    private static boolean airplaneModeOn = false;
    /**
     * Cleared when the device has no Wi-Fi, which skips the Wi-Fi scanning request.
     */
    private static boolean wifiCheckPending = true;
    private static boolean wifiScanEnabled = true;
    private static boolean gpsPrompted = false;
    /**
     * Set once a location check passes; while false, the connectivity warning gets the GPS line,
     * and with wifiScanEnabled false also the Wi-Fi line.
     */
    private static boolean locationEnabled = false;
    /**
     * Either this or locationWarned lets checkRequirements past the location permission step.
     */
    private static boolean locationPermissionDone = false;
    private static boolean storagePermissionRequested = false;
    private static boolean locationWarned = false;
    private static boolean wifiScanDenied = false;
    private static boolean bleRequired = true;
    private static boolean bleDenied = false;
    private static boolean wifiPromptDone = false;
    /**
     * Set when the location settings check cannot be met or is declined, so the check is not
     * started again.
     */
    private static boolean locationServiceUnavailable = false;
    private static boolean storageWarned = false;
    /**
     * Cleared by showConnectivityWarning, so the warning appears at most once before the storage
     * step.
     */
    private static boolean connectivityCheckPending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Freshdesk Hotline SDK - User Interaction
        try {
            // Any exception from the Hotline setup is printed and swallowed, so the splash goes on
            // without it.
            HotlineConfig hotlineConfig = new HotlineConfig("YOUR_HOTLINE_APP_ID",
                    "YOUR_HOTLINE_APP_KEY");
            hotlineConfig.setVoiceMessagingEnabled(false);
            hotlineConfig.setCameraCaptureEnabled(false);
            hotlineConfig.setPictureMessagingEnabled(true);
            hotlineConfig.setVoiceMessagingEnabled(true);
            hotlineConfig.setCameraCaptureEnabled(true);
            hotlineConfig.setAgentAvatarEnabled(true);
            Hotline.getInstance(getApplicationContext()).init(hotlineConfig);
        }catch (Exception e){
            e.printStackTrace();
      }
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_splash);
    }

    @Override
    public void initData() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Fades from 10% to full opacity over 2000 ms; the requirement checks start only when the
        // fade ends.
        AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
        anim.setDuration(2000);
        iv_welcome_bg.setImageResource(R.mipmap.splash375w_667h);
        iv_welcome_bg.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                checkRequirements();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void loadData() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Replacing the image with a color resource drops the view's hold on the splash drawable.
        iv_welcome_bg.setImageResource(R.color.transparent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Measure the status bar's height at this point
        Constant.statusBarHeight = DensityUtil.statusBarHeight(this);
    }

    @Override
    public void onLoadingCancelled() {

    }

    /**
     * Checks that all required application features are enabled.
     * <ul>
     * <li>Check Airplane mode and prompt user if enabled</li>
     * <li>Check for BLE and prompt user to turn on if disabled</li>
     * <li>Request location permission if not already granted</li>
     * <li>Check for Location Services and prompt user to turn on if disabled</li>
     * <li>Check for Wifi and request access to Location Scanning</li>
     * <li>Display warning if any requirements were denied or connectivity checks failed</li>
     * <li>Request storage permission and start the sensor system</li>
     * </ul>
     */
    protected void checkRequirements() {
        // Airplane mode is latched: once seen on, it stays true for the process, even if it is
        // switched off before a later pass.
        if (!airplaneModeOn && Common.isAirplaneModeOn(this)) {
            airplaneModeOn = true;
        }
        // When a sensor system already exists, none of the checks below are needed and
        // LoginActivity opens straight away.
        if (SystemManager.shared() != null) {
            finishAndOpen(LoginActivity.class);
        } else {
            // Without BLE hardware, bluetoothUsable is cleared. The same flag is later stored as
            // USE_BLE and passed to the config as BLE support.
            if (!Common.hasBluetoothLe(this)) {
                // showError does not end the pass; with bleRequired false, the Bluetooth step
                // below is skipped now and on every later pass.
                bleRequired = false;
                bluetoothUsable = false;
                showError(R.string.ble_not_supported);
            }
            // Bluetooth off: outside airplane mode the enable request starts (or, after a refusal,
            // an alert); in airplane mode a one-time alert is shown. Either way the pass returns
            // and resumes from the result.
            if (bleRequired && !Common.isBluetoothEnabled(this)) {
                if (!airplaneModeOn) {
                    // Request BLE
                    if (bluetoothUsable) {
                        requestBluetoothEnable();
                        return;
                    }
                } else {
                    if (bluetoothUsable) {
                        // Prompt for a non-airplane mode
                        showAlert("Airplane Mode!", getResources().getString(R.string.userActionAirplaneModeBLE));
                        // Clearing bluetoothUsable makes the next pass, started by the alert's OK,
                        // fall through this block; it also turns BLE off in the config later.
                        bluetoothUsable = false;
                        return;
                    }
                }
            }
            // Location permission gate: until the permission is granted or the user has been
            // warned, control goes to requestLocationPermission below.
            if (locationPermissionDone || locationWarned) {
                int lfFlags = Common.getLocationFeatureFlags(this);
                // Case 1 checks provider 1 and falls back to the Wi-Fi scanning request; cases 2
                // and 3 check provider 2 and run the Play services settings check; any other value
                // skips location.
                switch (lfFlags) {
                    case 1:
                        if (!Common.isLocationProviderEnabled(this, 1)) {
                            if (!airplaneModeOn && !wifiPromptDone) {
                                if (wifiCheckPending) {
                                    // With no Wi-Fi hardware, wifiCheckPending is cleared, so the
                                    // scanning request below is skipped on this and later passes.
                                    if (!Common.hasWifi(this)) {
                                        wifiCheckPending = false;
                                        showError(R.string.wifi_not_supported);
                                    }
                                }
                                if (wifiCheckPending) {
                                    // Scanning not always available: request it unless airplane
                                    // mode is on or it was refused, in which case it is recorded
                                    // as off for the warning.
                                    if (!Common.isWifiScanAlwaysAvailable(this)) {
                                        if (!airplaneModeOn && !wifiScanDenied) {
                                            requestWifiScan();
                                            return;
                                        } else {
                                            wifiScanEnabled = false;
                                        }
                                    }
                                }
                            }
                        } else {
                            locationEnabled = true;
                        }
                        break;
                    case 2:
                        if (!Common.isLocationProviderEnabled(this, 2)) {
                            // The settings check runs once: its callback or result sets
                            // locationEnabled or locationServiceUnavailable, which stops it here.
                            // Example: the user declines the dialog, onActivityResult case 4 sets
                            // locationServiceUnavailable, and the next pass breaks out to the
                            // warning.
                            if (!airplaneModeOn && !locationEnabled && !locationServiceUnavailable) {
                                checkLocationSettings(this);
                                return;
                            }
                        } else {
                            locationEnabled = true;
                        }
                        break;
                    case 3:
                        if (!Common.isLocationProviderEnabled(this, 2)) {
                            if (!airplaneModeOn && !locationEnabled && !locationServiceUnavailable) {
                                checkLocationSettings(this);
                                return;
                            }
                        } else {
                            locationEnabled = true;
                        }
                        break;
                    default:
                        break;
                }
                // showConnectivityWarning clears connectivityCheckPending before re-entering, so
                // the next pass goes to the storage step instead.
                if (connectivityCheckPending) {
                    showConnectivityWarning();
                } else {
                    // Once storage permission has been requested or refused with a warning, the
                    // pass starts the sensor system, which ends the chain.
                    if (storagePermissionRequested || storageWarned) {
                        initSensorConfig();
                        return;
                    }
                    requestStoragePermission();
                }
            } else {
                requestLocationPermission();
            }
        }
    }

    /**
     * Request code 1 ties the Bluetooth prompt to case 1 of onActivityResult.
     */
    private void requestBluetoothEnable() {
        // A prior refusal turns the request into an alert, and bluetoothUsable is cleared so the
        // alert is not shown again.
        if (!bleDenied) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        } else {
            showAlert("Cannot Connect", getResources().getString(R.string.userDeniedBLE));
            bluetoothUsable = false;
        }
    }

    private void requestLocationPermission() {
        // Example: on the first pass the permission is missing and requestPermission(2) runs; if
        // granted, onRequestPermissionsResult re-enters, this method runs again, checkPermission
        // now passes and locationPermissionDone is set. After a refusal, locationWarned opens the
        // gate instead.
        if (!permissions.checkPermission(2) && !locationWarned) {
            permissions.requestPermission(2);
        } else {
            locationPermissionDone = true;
            checkRequirements();
        }
    }

    private void requestStoragePermission() {
        // Same pattern as the location request with code 4: request once, then mark the step
        // settled and re-enter.
        if (!permissions.checkPermission(4) &&
                !storageWarned) {
            permissions.requestPermission(4);
        } else {
            storagePermissionRequested = true;
            checkRequirements();
        }
    }

    private void requestWifiScan() {
        // After an earlier refusal no prompt is shown; scanning is only recorded as off.
        if (!wifiScanDenied) {
            showMessage("Please allow WiFi Scanning for sensors.");
            // Result code 2 comes back in onActivityResult.
            Intent enableWifiScanning = new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
            startActivityForResult(enableWifiScanning, 2);
        } else {
            wifiScanEnabled = false;
        }
    }

    /**
     * Each branch stores the outcome in the flags before re-entering, so the next pass does not
     * repeat the same request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: // enable Bluetooth
                if (resultCode == Activity.RESULT_OK) {
                    checkRequirements();
                } else {
                    // bleDenied makes the next pass show the "Cannot Connect" alert instead of
                    // launching the Bluetooth prompt again.
                    bleDenied = true;
                    checkRequirements();
                }
                break;
            case 2: // Wi-Fi scanning
                if (resultCode == Activity.RESULT_OK) {
                    wifiScanEnabled = true;
                    checkRequirements();
                } else {
                    wifiScanEnabled = false;
                    // wifiScanDenied keeps the scanning request from being started again.
                    wifiScanDenied = true;
                    checkRequirements();
                }
                break;
            // Success here also opens the location permission gate.
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    locationEnabled = true;
                    locationPermissionDone = true;
                    checkRequirements();
                } else {
                    locationEnabled = false;
                    locationServiceUnavailable = true;
                    checkRequirements();
                }
                break;
            case 4: // location settings resolution
                if (resultCode == Activity.RESULT_OK) {
                    locationEnabled = true;
                    checkRequirements();
                } else {
                    locationEnabled = false;
                    locationServiceUnavailable = true;
                    checkRequirements();
                }
                break;
            default:
                break;

        }
    }

    /**
     * A first refusal shows a warning and returns, and that alert's OK button re-enters
     * checkRequirements. A grant, or a refusal once already warned, falls through to the call at
     * the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int grantResults[]) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted
                } else {
                    if (!locationWarned) {
                        showAlert("Warning!", "Without location permission, you may NOT be able to connect to sensors.");
                        locationWarned = true;
                        return;
                    }
                }
                break;
            }
            case 4: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted
                } else {
                    if (!storageWarned) {
                        showAlert("Warning!", "Without read external storage permission, image orientations may not be correct.");
                        storageWarned = true;
                        return;
                    }
                }
                break;
            }
        }
        checkRequirements();
    }

    /**
     * Shows a warning dialog if connectivity requirements are not met.
     *
     * @return true if the warning dialog was shown
     */
    private boolean showConnectivityWarning() {
        String alertMessage = "";
        if (airplaneModeOn) {
            alertMessage += "Airplane Mode is ON. ";
        }
        if (!locationEnabled) {
            alertMessage += "GPS Sensor Location Services are OFF. ";
        }
        if (!locationEnabled && !wifiScanEnabled) {
            alertMessage += "WiFi Sensor Location Scanning is OFF. ";
        }

        if (alertMessage != "") {
            alertMessage += " You MAY not be able to connect to sensors.";
            AlertDialog.Builder checkDialog = new AlertDialog.Builder(this);
            checkDialog.setTitle("Connectivity").setMessage(alertMessage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkRequirements();
                        }
                    });
            // connectivityCheckPending is cleared on both branches before re-entry; otherwise the
            // next pass would reach this method again without end.
            connectivityCheckPending = false;
            checkDialog.create().show();
            return true;
        } else {
            connectivityCheckPending = false;
            checkRequirements();
            return false;
        }
    }

    /**
     * Displays an alert dialog prompting the user that a requirement failed.
     *
     * @param title dialog title
     * @param message dialog message
     */
    private void showAlert(String title, String message) {
        // The OK button re-enters checkRequirements, which is how each alert step moves the chain
        // on.
        AlertDialog.Builder checkDialog = new AlertDialog.Builder(this);
        checkDialog.setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkRequirements();
                    }
                });
        checkDialog.create().show();
    }

    private void initSensorConfig() {
        if (SystemManager.shared() == null) {
            // On success LoginActivity opens; any exception is logged and an error shown, leaving
            // the user on this screen.
            try {
                // bluetoothUsable is false after no-BLE or an airplane or denial alert.
                SpCache.putBoolean("USE_BLE", bluetoothUsable);
                Config config = new Config();
                config.setRealtimeMode(false);
                config.setServer(AppSettings.server);
                config.setContext(getApplicationContext());
                config.setAccountTag("+ralrovo");
                config.setBLESupported(bluetoothUsable);
                config.setSupportedDeviceTypes(new Device.DeviceType[]{Device.DeviceType.DEVICE_TYPE_RALROVO});
                ((AppContext) getApplicationContext()).startSystem(config);
                finishAndOpen(LoginActivity.class);
            } catch (Exception e) {
                AppLog.log(e.toString());
                showError(R.string.something_wrong);
            }
        }
    }

    private void checkLocationSettings(final Activity activity) {
        // A new GoogleApiClient is built for each call and connected before the settings query is
        // sent.
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API).build();
        mGoogleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // For error code 2 a Play services error dialog appears, and cancelling it shows a
                // fatal dialog.
                if (connectionResult.getErrorCode() == 2) {
                    GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()), activity, 0, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Common.showFatalDialog(activity, "Cannot Load", "Google Play Out of Date");
                        }
                    }).show();
                }
            }
        });
        mGoogleApiClient.connect();
        final LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(102);
        // A 10000 ms update interval with a 5000 ms fastest interval; builder.setAlwaysShow(true)
        // below marks location as always needed for this request.
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build())
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {

                    case 0: // all location settings are satisfied
                        locationEnabled = true;
                        checkRequirements();
                        break;
                    case 6: // resolution required
                        try {
                            // The resolution dialog uses request code 4, so its answer comes back
                            // through case 4 of onActivityResult.
                            status.startResolutionForResult(activity, 4);
                        } catch (Exception e) {
                            //  Ignore the error.
                        }
                        break;
                    case 8502: // settings cannot be changed here
                    default:
                        // Any status other than 0 or 6 marks the service unavailable, so the next
                        // pass skips the settings check.
                        locationServiceUnavailable = true;
                        checkRequirements();
                        break;
                }
            }
        });
    }
}
