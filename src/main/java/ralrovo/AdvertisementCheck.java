package ralrovo;

import android.bluetooth.le.ScanRecord;
import android.util.SparseArray;

/**
 * Reads the serial number out of a sensor's advertisement. The first manufacturer-specific data
 * entry starts with the serial's four bytes, least significant first; the readings follow from
 * byte 4 (see Device.updateDataFromAdvertisementData).
 */
class AdvertisementCheck {

    /**
     * Gives the serial as DataUpdater.updateSerialNumber stores it: the four bytes reversed, as
     * upper-case hex, e.g. 42 12 AB 00 gives "00AB1242". Null when the record carries no serial.
     */
    static String getSerialNumber(ScanRecord scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        SparseArray<byte[]> manufactureArray = scanRecord.getManufacturerSpecificData();
        if (manufactureArray == null || manufactureArray.size() == 0) {
            return null;
        }

        // Only the first entry is read, whatever company id it is keyed by.
        byte[] manufactureData = manufactureArray.get(manufactureArray.keyAt(0));
        // Shorter data cannot hold the four serial bytes.
        if (manufactureData == null || manufactureData.length < 4) {
            return null;
        }

        byte[] serial = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Index 0 takes byte 3, so the most significant byte comes first in the hex.
            serial[i] = manufactureData[3 - i];
        }
        return bytesToHex(serial);
    }

    static String bytesToHex(byte[] bytes) {
        return BLEManager.bytesToHex(bytes);
    }
}
