/*
 * Builds raw BLE advertisement bytes, parses them with the platform's ScanRecord and checks the
 * serial number that AdvertisementCheck reads from the manufacturer data. A record with no
 * manufacturer data, one that is too short, and a null record all give null.
 */
package ralrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.le.ScanRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementCheckTest {

    /** An advertisement: flags, the v3 service UUID, then manufacturer data. */
    static byte[] advertisement(byte[] manufacturerData) {
        // An AD structure is a length byte, then a type byte and data: flags (length 2, type 1)
        // and then a complete 128-bit service UUID list (length 17, type 7).
        byte[] head = {
                0x02, 0x01, 0x06,
                0x11, 0x07, // 128-bit UUID c6edd504-3e96-11e6-ac61-9e71128cae77, least significant byte first
                0x77, (byte) 0xae, (byte) 0x8c, 0x12, 0x71, (byte) 0x9e, 0x61, (byte) 0xac,
                (byte) 0xe6, 0x11, (byte) 0x96, 0x3e, 0x04, (byte) 0xd5, (byte) 0xed, (byte) 0xc6};
        // With no manufacturer data, the record ends after the UUID.
        if (manufacturerData == null) {
            return head;
        }
        // Four extra bytes: the length, the manufacturer-specific type 0xff and the two company id
        // bytes.
        byte[] record = new byte[head.length + 4 + manufacturerData.length];
        System.arraycopy(head, 0, record, 0, head.length);
        // The length counts the type byte, the two id bytes and the data: 3 + n.
        record[head.length] = (byte) (3 + manufacturerData.length);
        record[head.length + 1] = (byte) 0xff;
        record[head.length + 2] = 0x34; // company id
        record[head.length + 3] = 0x12;
        System.arraycopy(manufacturerData, 0, record, head.length + 4, manufacturerData.length);
        return record;
    }

    @Test
    public void serialIsTheFirstFourBytesReversedAndNamesTheType() {
        // serial 42 12 AB 00, humidity 36.00, temperature -2.00, battery 80, error 0
        byte[] data = {0x42, 0x12, (byte) 0xAB, 0x00, 0x10, 0x0E, 0x38, (byte) 0xFF, 80, 0};
        String serial = AdvertisementCheck.getSerialNumber(ScanRecord.parseFromBytes(advertisement(data)));

        // Bytes 42 12 AB 00 read in reverse give 00AB1242.
        assertEquals("00AB1242", serial);
        assertEquals(Device.DeviceType.DEVICE_TYPE_RALROVO, Device.getType(serial));
    }

    @Test
    public void recordWithoutASerialGivesNull() {
        assertNull(AdvertisementCheck.getSerialNumber(ScanRecord.parseFromBytes(advertisement(null))));
        // Three bytes are fewer than the four a serial needs.
        assertNull(AdvertisementCheck.getSerialNumber(ScanRecord.parseFromBytes(advertisement(new byte[] {1, 2, 3}))));
        assertNull(AdvertisementCheck.getSerialNumber(null));
    }
}
