/*
 * Gathers stateless helpers: checks on email and password text, float rounding and unit
 * conversions for humidity and temperature, queries of Android device features and settings for
 * Bluetooth, Wi-Fi, location and airplane mode, plain and process-ending alert dialogs, and a
 * seconds-to-text duration formatter. The location helpers share one code, 1 for network, 2 for
 * GPS and 3 for both, so a value from getLocationFeatureFlags can be passed as the type to
 * isLocationProviderEnabled.
 */
package com.almero.humiditrak.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * common routines for use throughout the application
 */
public class Common {

    public static boolean isValidEmail(String email) {
        if (email == null || "".equals(email)) {
            return false;
        }

        Pattern emailPattern = Pattern.compile("\\w[-\\w.+]*@([A-Za-z0-9][-A-Za-z0-9]+\\.)+[A-Za-z]{2,14}");
        Matcher emailMatcher = emailPattern.matcher(email);
        return emailMatcher.matches();
    }
    
    /**
     * Scales by 100, rounds half up to an int and scales back, e.g. 3.14159 gives 314.159, then
     * 314, then 3.14. Math.round on a float saturates at the int range, so values beyond about 21
     * million come back clamped.
     */
    public static float roundToHundredths(float value) {
    	float result = 0;
    	result = Math.round(value * 100) / 100f;
    	return result;
    }

    /*
    * convert float value from 0.0 - 1.0 into int from 0 - 100
	*/
    public static int toPercent(float humidityRaw) {

        // Rounds to the nearest whole percent, e.g. 0.456 gives 45.6, then 46; inputs outside 0.0
        // - 1.0 are not clamped.
        return Math.round(humidityRaw * 100);
    }
    /*
     * convert float  0 - 100 int to value 0.0 - 1.0 
	*/
    public static float fromPercent(float humidityRaw) {

        return humidityRaw / 100;
    }
    
    public static float celsiusToFahrenheit(float temperatureCelsius) {
    	// 25 C gives 32 + 225 / 5 = 77 F; all steps stay in float.
    	return 32.0f + 9 * temperatureCelsius / 5;    	
    }

    public static float fahrenheitToCelsius(float temperatureFahrenheit) {
    	return (temperatureFahrenheit - 32) * 5 / 9;
    }
    
    
    /*
     Check password strength 8 or more chars with at least 1 number, 1 uppercase, 1 lowercase
     */
    public static boolean isStrongPassword(String password) {
        boolean result = false;

        // Each lookahead scans the whole string for one digit, one uppercase and one lowercase
        // ASCII letter, and .{8,} then needs eight or more characters with no line terminator.
        // "Passw0rd" passes, while "password1" fails for lack of an uppercase letter. A null
        // password throws NullPointerException from matches.
        String pPattern = "^(?=.*[0-9].*)(?=.*[A-Z].*)(?=.*[a-z].*).{8,}$";

        result = password.matches(pPattern);
        return result;
    }

    /*
      Checks if the device has ble.
     */
    public static boolean hasBluetoothLe(Context context) {

        // Use this check to determine whether BLE is supported on the device.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The feature flag says only that the hardware supports BLE, not that Bluetooth is
            // switched on; isBluetoothEnabled checks that.
            return false;
        } else return true;
    }

    /*
     Return bt is enabled on the device
     */
    public static boolean isBluetoothEnabled(Context ctx) {
        final BluetoothManager btManager =
                (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on a device without Bluetooth, and the check below turns that
        // into false.
        BluetoothAdapter btAdapter = btManager.getAdapter();

        // Checks if Bluetooth is supported and enabled on the device.
        if (btAdapter != null && btAdapter.isEnabled()) {
            return true;
        }

        return false;
    }

    /*
     *  return if platform has wifi
     */
    public static boolean hasWifi(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            return true;
        }
        return false;
    }

    // bit 1: network location, bit 2: gps location
    public static int getLocationFeatureFlags(Context context) {
        int result = 0;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
            result |= 1;
        }

        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            result |= 2;
        }
        return result;
    }

    /*
     *  return true or false if airplane mode setting is active
     */
    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as the default 0, so it counts as off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /*
     *  true or false ability to wifi scan in background is enabled by the user for the device.
     */
    public static boolean isWifiScanAlwaysAvailable(Context context) {
        WifiManager wfm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Reports the user setting that lets scans run while Wi-Fi itself is off.
        return wfm.isScanAlwaysAvailable();
    }

    public static boolean isLocationProviderEnabled(Context context, int locationType) {
        // Any locationType other than 1, 2 or 3, and any exception from the provider queries,
        // leaves this false.
        boolean result = false;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        switch (locationType) {
            case 1: // network
                try {
                    result = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception ex) {
                }
                break;
            case 2: // gps
                try {
                    result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {
                }
                break;
            case 3: // gps and network
                try {
                    // GPS is asked first; if it is off, the network provider is not queried.
                    result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception ex) {
                }
                break;
        }
        return result;
    }

    public static void requestBluetoothEnable(Activity activity) {
        // Request code 1 is the code the activity's onActivityResult receives for this request.
        Common.requestBluetoothEnableForResult(activity, 1);
    }

    public static void requestBluetoothEnableForResult(Activity activity, int requestCode) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The system shows its own enable prompt, and the outcome arrives later in
        // onActivityResult rather than as a return value here.
        activity.startActivityForResult(enableBtIntent, requestCode);
    }

    // returns -1 if at or below the low bound; +1 if at or above the high bound; 0 otherwise
    public static int compareToRange(float rangeHigh, float rangeLow, float value) {
        // All three values are rounded to whole numbers first, so with low 40 and high 60, 40.4
        // rounds to 40 and gives -1, 59.6 rounds to 60 and gives 1, and 50.7 gives 0. The low test
        // comes first, so it wins when the bounds overlap.
        if (Math.round(value) <= Math.round(rangeLow)) {
            return -1;
        } else if (Math.round(value) >= Math.round(rangeHigh)) {
            return 1;
        } else {
            return 0;
        }
    }

    public static String getAppVersionName(Context context) {
        // Stays empty when the context, package manager or package info is missing, or when the
        // lookup of this app's own package fails.
        String versionName = "";
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                    if (pi != null) {
                        versionName = pi.versionName;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return versionName;
    }

    public static void showAlertDialog(Context context, String widgetTitle, String widgetMessage) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The OK listener does nothing because a positive button already dismisses the dialog.
        builder.
                setTitle(widgetTitle).
                setMessage(widgetMessage).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // nothing
                    }
                });
        builder.create().show();
    }

    public static void showFatalDialog(Context context, String widgetTitle, String widgetMessage) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(widgetTitle)
                .setMessage(widgetMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Ends the whole process once OK is tapped; closing the dialog another
                        // way, such as with back, leaves the app running because the dialog stays
                        // cancelable.
                        android.os.Process.killProcess(android.os.Process.myPid()); // terminate the app
                    }
                });
        builder.create().show();
    }

    public static String formatDuration(int dwell) {
        // Always asks for the counted form, so a single unit reads "1 hour" rather than "hour".
        return formatDurationText(dwell, false);
    }

    /**
     * dwell is in seconds. Only the largest nonzero unit is shown; a remainder switches to one
     * decimal, e.g. 90 gives "1.5 minutes" and 3600 gives "1 hour". The digits are Latin in every
     * locale, as in the wheel labels that the alert screens look this text up by.
     */
    private static String formatDurationText(int dwell, boolean singular) {
        // Splits dwell into whole weeks, days, hours and minutes plus leftover seconds; each after
        // value is the remainder handed down to the next smaller unit.
        double weeksD = Math.floor(dwell / (60 * 60 * 24 * 7));
        double afterWeeks = dwell - weeksD * (60 * 60 * 24 * 7);
        double daysD = Math.floor(afterWeeks / (60 * 60 * 24));
        double afterDays = afterWeeks - daysD * (60 * 60 * 24);
        double hoursD = Math.floor(afterDays / (60 * 60));
        double afterHours = afterDays - hoursD * (60 * 60);
        double minutesD = Math.floor(afterHours / (60));
        double secondsD = afterHours - minutesD * (60);

        String sValue;

        // Only the largest nonzero unit is used; 691200 seconds, one week and one day, lands here
        // and prints 691200 / 604800 = 1.14 as "1.1 weeks".
        if (weeksD > 0) {
            if (afterWeeks > 0) {
                // display fractional anyway
                float weeks = dwell / (60f * 60 * 24 * 7);
                sValue = String.format(Locale.US, "%.1f weeks", weeks);
            } else if (weeksD > 1) {
                sValue = String.format(Locale.US, "%.0f weeks", weeksD);
            } else {
                // With singular set, a single unit drops its number and gives "week"; otherwise it
                // gives "1 week".
                sValue = (singular) ? "week" : String.format(Locale.US, "%.0f week", weeksD);
            }
        } else if (daysD > 0) {
            if (afterDays > 0) {
                // display fractional anyway
                float days = dwell / (60f * 60 * 24);
                sValue = String.format(Locale.US, "%.1f days", days);
            } else if (daysD > 1) {
                sValue = String.format(Locale.US, "%.0f days", daysD);
            } else {
                sValue = (singular) ? "day" : String.format(Locale.US, "%.0f day", daysD);
            }
        } else if (hoursD > 0) {
            if (afterHours > 0) {
                // display fractional anyway
                float hours = dwell / (60f * 60);
                sValue = String.format(Locale.US, "%.1f hours", hours);
            } else if (hoursD > 1) {
                sValue = String.format(Locale.US, "%.0f hours", hoursD);
            } else {
                sValue = (singular) ? "hour" : String.format(Locale.US, "%.0f hour", hoursD);
            }
        } else if (minutesD > 0) {
            if (secondsD > 0) {
                // display fractional anyway
                float minutes = dwell / (60f);
                sValue = String.format(Locale.US, "%.1f minutes", minutes);
            } else if (minutesD > 1) {
                sValue = String.format(Locale.US, "%.0f minutes", minutesD);
            } else {
                sValue = (singular) ? "minute" : String.format(Locale.US, "%.0f minute", minutesD);
            }
        } else if (secondsD > 0) {
            // Seconds never show a fraction because dwell is a whole number of seconds; 45 gives
            // "45 seconds".
            if (secondsD > 1) {
                sValue = String.format(Locale.US, "%.0f seconds", secondsD);
            } else {
                sValue = (singular) ? "second" : String.format(Locale.US, "%.0f second", secondsD);
            }
        } else {
            // A dwell of 0 ends here.
            sValue = "Immediate";
        }
        return sValue;
    }

    public class LocationType {}
}
