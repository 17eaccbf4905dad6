/*
 * Static helpers for null-aware change detection between strings, JSON objects and dates, for
 * linear lookups of a container by identifier or a device by the MAC address of a GATT connection,
 * and for two-decimal rounding. The three change checks share one rule: the same reference or two
 * nulls is unchanged, exactly one null is changed, and otherwise a value comparison decides.
 */
package ralrovo;

import android.bluetooth.BluetoothGatt;

import org.skyscreamer.jsonassert.JSONAssert;
import org.skyscreamer.jsonassert.JSONCompareMode;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

class Utils {

    public static boolean detectChangeBetweenStrings(String oldString, String newString) {
        boolean changeDetected = false;

        // Reference inequality first filters out identical objects and the both-null case before
        // any value comparison.
        if (oldString != newString) {
            if (oldString == null || newString == null) {
                changeDetected = true;
            }
            else {
                if (!oldString.equals(newString)) {
                    changeDetected = true;
                }
            }
        }

        return changeDetected;
    }

    public static boolean detectChangeBetweenJSONObjects(JSONObject oldObject, JSONObject newObject) {
        boolean changeDetected = false;

        if (oldObject != newObject) {
            if (oldObject == null || newObject == null) {
                changeDetected = true;
            }
            else {
                try {
                    // NON_EXTENSIBLE fails when either object has fields the other lacks or a
                    // value differs, while ignoring array order. Any thrown assertion or parse
                    // error is caught below and counted as a change.
                    JSONAssert.assertEquals(oldObject, newObject, JSONCompareMode.NON_EXTENSIBLE);
                }
                catch (Throwable t) {
                    changeDetected = true;
                }
            }
        }

        return changeDetected;
    }

    public static boolean detectChangeBetweenDates(Date oldDate, Date newDate) {
        boolean changeDetected = false;

        if (oldDate != newDate) {
            if (oldDate == null || newDate == null) {
                changeDetected = true;
            }
            else {
                if (!oldDate.equals(newDate)) {
                    changeDetected = true;
                }
            }
        }

        return changeDetected;
    }

    /**
     * Returns the index of the first container whose identifier equals the argument, or -1 when
     * none does or the list is empty.
     */
    public static int indexOfIdentifier(List<Container> list, String identifier) {
        int index = -1;

        for (int i = 0; i < list.size(); i++) {
            Container container = list.get(i);
            if (container.getIdentifier().equals(identifier)) {
                index = i;
                break;
            }
        }

        return index;
    }

    public static int indexOfBluetoothGatt(List<Device> list, BluetoothGatt bluetoothGatt) {
        int index = -1;

        // Devices are matched by MAC address rather than by GATT reference, and devices with no
        // GATT connection are skipped.
        String macAddress = bluetoothGatt.getDevice().getAddress();

        for (int i = 0; i < list.size(); i++) {
            Device device = list.get(i);
            if (device.getBluetoothGatt() != null) {
                if (device.getBluetoothGatt().getDevice().getAddress().equals(macAddress)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * For example, 12.3456 becomes 1234.56, Math.round gives 1235, and the result is 12.35.
     */
    public static double roundNumber(double x) { // Round to 2 decimal places
        return Math.round(x * 100.0) / 100.0;
    }

}
