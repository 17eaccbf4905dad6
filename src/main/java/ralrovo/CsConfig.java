package ralrovo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import ralrovo.exception.IncorrectImageException;

/**
 * Merges a sensor's own configuration (CS) keys into a firmware image before it is written to
 * the sensor.
 *
 * The image is ASCII text, lines separated by "\r\n". A line containing "/" is a comment; every
 * other non-blank line is one 16-bit data word, "@AAAA VVVV" (address, then exactly 4 hex digits
 * after the last space). The words are, in order:
 * <pre>
 *   header   [0]          number of blocks n (block 0 is the CS block, the rest the application)
 *            [1 + 2i]     length of block i in words
 *            [2 + 2i]     CRC-16 of block i
 *            [1 + 2n]     CRC-16 of header words 0 .. 2n
 *   blocks   from word 2 + 2n, one after the other
 * </pre>
 * Keys sit in the CS block at the word offsets of raw/cskey_db. CRC-16 is CRC-16/ARC (polynomial
 * 0x8005 reflected, initial value 0) over the words as little-endian bytes. The merged image is
 * every word as little-endian bytes, the form in which it is sent to the sensor.
 */
public class CsConfig {

    // Word offsets in the CS block, as in raw/cskey_db (ids 1, 2, 17 and 18).
    static final int BD_ADDRESS_OFFSET = 1;
    static final int CRYSTAL_TRIM_OFFSET = 4;
    static final int IDENTITY_ROOT_OFFSET = 13;
    static final int ENCRYPTION_ROOT_OFFSET = 21;

    /**
     * Merges single values: the address as Android writes it ("AA:BB:CC:DD:EE:FF"), the crystal
     * trim (low byte), and the identity and encryption roots as hex strings in the sensor's byte
     * order, each left out when null or empty.
     */
    public static byte[] mergeKeys(byte[] image, String macAddress, int crystalTrim, String identityRoot,
                                   String encryptionRoot) throws UnsupportedEncodingException, IncorrectImageException {
        List<CskeyItem> keys = new ArrayList<>();
        // The sensor keeps the address low byte first, the reverse of its written form.
        byte[] address = hexToBytes(macAddress.replace(":", ""));
        byte[] reversed = new byte[address.length];
        for (int i = 0; i < address.length; i++) {
            reversed[i] = address[address.length - 1 - i];
        }
        keys.add(key("bd_address", BD_ADDRESS_OFFSET, reversed));
        // The cast keeps the low 8 bits and the word's high byte is 0, e.g. trim 0x1A3 is written
        // as word 0x00A3.
        keys.add(key("crystal_trim", CRYSTAL_TRIM_OFFSET, new byte[]{(byte) crystalTrim}));
        if (identityRoot != null && !identityRoot.isEmpty()) {
            keys.add(key("identity_root", IDENTITY_ROOT_OFFSET, hexToBytes(identityRoot)));
        }
        if (encryptionRoot != null && !encryptionRoot.isEmpty()) {
            keys.add(key("encryption_root", ENCRYPTION_ROOT_OFFSET, hexToBytes(encryptionRoot)));
        }
        return mergeKeys(image, keys);
    }

    /** Writes each key's value at its OFFSET in the CS block, later keys over earlier ones. */
    public static byte[] mergeKeys(byte[] image, List<CskeyItem> keys)
            throws UnsupportedEncodingException, IncorrectImageException {
        int[] words = readWords(image);
        int blocks = words.length > 0 ? words[0] : 0;
        // First word of block 0: e.g. 3 blocks give header words 0 to 7 and the CS block from word
        // 8.
        int cs = 2 + 2 * blocks;
        // Rejects an empty image, a block count of 0 and a header cut short.
        if (blocks < 1 || words.length < cs) {
            throw new IncorrectImageException("Image header is incomplete");
        }
        int end = cs;
        for (int i = 0; i < blocks; i++) {
            end += words[1 + 2 * i];
        }
        // The blocks must fill the image exactly, with no missing or extra words.
        if (end != words.length) {
            throw new IncorrectImageException("Image length does not match its header");
        }
        int csLength = words[1];
        for (CskeyItem key : keys) {
            // Offset and length are in words; a key ending exactly at csLength still fits.
            if (key.offset < 0 || key.offset + key.length > csLength) {
                throw new IncorrectImageException("Key " + key.name + " lies outside the CS block");
            }
            for (int i = 0; i < key.length; i++) {
                // Two value bytes make one word, low byte first: bytes 34 12 give 0x1234.
                words[cs + key.offset + i] = (key.value[2 * i] & 0xFF) | (key.value[2 * i + 1] & 0xFF) << 8;
            }
        }
        // The CS block's CRC is set first because the header CRC covers it (word 2). The other
        // blocks are unchanged, so their CRCs stand.
        words[2] = crc16(words, cs, csLength);
        words[1 + 2 * blocks] = crc16(words, 0, 1 + 2 * blocks);

        byte[] merged = new byte[words.length * 2];
        for (int i = 0; i < words.length; i++) {
            // Words never exceed 0xFFFF, so the low and high bytes hold all of each word.
            merged[2 * i] = (byte) words[i];
            merged[2 * i + 1] = (byte) (words[i] >> 8);
        }
        return merged;
    }

    private static int[] readWords(byte[] image) throws UnsupportedEncodingException, IncorrectImageException {
        // Only "\r\n" separates lines; split drops the trailing empty strings.
        String[] lines = new String(image, "US-ASCII").split("\r\n");
        // Sized for one word per line, then trimmed to the words found.
        int[] words = new int[lines.length];
        int count = 0;
        for (String line : lines) {
            // A line of spaces is neither empty nor skipped; it fails the check below.
            if (line.isEmpty() || line.contains("/")) {
                continue;
            }
            // With no space the whole line is taken, which then fails the four-digit check.
            String value = line.substring(line.lastIndexOf(' ') + 1);
            if (!line.startsWith("@") || !value.matches("[0-9A-Fa-f]{4}")) {
                throw new IncorrectImageException("Not a data line: " + line);
            }
            words[count++] = Integer.parseInt(value, 16);
        }
        int[] result = new int[count];
        System.arraycopy(words, 0, result, 0, count);
        return result;
    }

    /** CRC-16/ARC over the words, each low byte first; bits are taken least significant first. */
    private static int crc16(int[] words, int from, int count) {
        int crc = 0;
        for (int i = from; i < from + count; i++) {
            for (int bit = 0; bit < 16; bit++) {
                // Bit "bit" of the word enters lowest first, the same as its low byte then its
                // high byte; 0xA001 is 0x8005 reflected.
                boolean feedback = ((crc ^ (words[i] >> bit)) & 1) != 0;
                crc >>>= 1;
                if (feedback) {
                    crc ^= 0xA001;
                }
            }
        }
        return crc;
    }

    private static CskeyItem key(String name, int offset, byte[] value) {
        // The length in words rounds up: a 6-byte address takes 3 words, a 1-byte trim 1 word with
        // a zero high byte. Id -1 marks a key not from cskey_db.
        CskeyItem item = new CskeyItem(name, -1, offset, (value.length + 1) / 2);
        System.arraycopy(value, 0, item.value, 0, value.length);
        return item;
    }

    /** Throws StringIndexOutOfBoundsException on an odd number of digits. */
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[(hex.length() + 1) / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
