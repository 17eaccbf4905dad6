/*
 * Checks CsConfig.mergeKeys, which writes key values into a text configuration image and returns
 * the image as little-endian 16-bit words with refreshed checksums. The helpers decode that output
 * into words, recompute CRC-16/ARC and walk the header, so every test can confirm the merged
 * image's block and header checksums on its own. Keys come either as CskeyItem lists parsed from
 * the shipped key database or as the address, trim and root arguments of the second mergeKeys
 * form. One test shows that both forms produce the same words.
 */
package ralrovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.content.res.Resources;

import com.amazonaws.util.IOUtils;
import com.ralrovo.app.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralrovo.exception.IncorrectImageException;

@RunWith(RobolectricTestRunner.class)
public class CsConfigTest {

    private static final int CS = 6; // first word of the CS block: after 2 + 2 * 2 header words

    private static byte[] raw(int id) throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        return IOUtils.toByteArray(res.openRawResource(id));
    }

    private static int[] words(byte[] merged) {
        // Bytes are paired low byte first; an odd trailing byte is dropped by the integer
        // division.
        int[] w = new int[merged.length / 2];
        for (int i = 0; i < w.length; i++) {
            w[i] = (merged[2 * i] & 0xFF) | (merged[2 * i + 1] & 0xFF) << 8;
        }
        return w;
    }

    /** CRC-16/ARC, byte by byte, over the words as little-endian bytes. */
    private static int crc(int[] w, int from, int count) {
        int crc = 0;
        for (int i = from; i < from + count; i++) {
            // Each word feeds its low byte and then its high byte, matching the little-endian byte
            // order of the merged image.
            for (int b : new int[]{w[i] & 0xFF, w[i] >> 8}) {
                crc ^= b;
                for (int k = 0; k < 8; k++) {
                    // The reflected polynomial 0xA001 with an initial value of 0 gives the
                    // CRC-16/ARC parameters.
                    crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
                }
            }
        }
        return crc;
    }

    private static void assertChecksumsHold(int[] w) {
        // In the header, w[0] is the block count, followed by a (length, CRC) pair per block and
        // then the header CRC. With 2 blocks the pairs are w[1],w[2] and w[3],w[4], the header CRC
        // is w[5], and the first block starts at word 6, which is CS.
        int blocks = w[0];
        int at = 2 + 2 * blocks;
        for (int i = 0; i < blocks; i++) {
            assertEquals("CRC of block " + i, crc(w, at, w[1 + 2 * i]), w[2 + 2 * i]);
            at += w[1 + 2 * i];
        }
        // The blocks must end exactly at the last word, so a declared length that runs short or
        // long fails here.
        assertEquals(w.length, at);
        // The header CRC covers the count and every pair, which is 1 + 2 * blocks words: 5 words
        // when there are two blocks.
        assertEquals("header CRC", crc(w, 0, 1 + 2 * blocks), w[1 + 2 * blocks]);
    }

    private static List<CskeyItem> shippedKeys() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        return new CsKeyXmlParser().parse(res.openRawResource(R.raw.cskey_db), 0);
    }

    @Test
    public void shippedImagesHoldTheirChecksumsAndDifferInVersionAndProduct() throws Exception {
        int[] ids = {R.raw.ralrovo302, R.raw.humiditrak302, R.raw.tkl302, R.raw.taylor303};
        int[] versions = {0x0302, 0x0302, 0x0302, 0x0303};
        for (int i = 0; i < ids.length; i++) {
            // An empty key list keeps the image's own values, so the merge only converts the image
            // and recomputes its checksums.
            int[] w = words(CsConfig.mergeKeys(raw(ids[i]), Collections.<CskeyItem>emptyList()));
            assertChecksumsHold(w);
            // The version sits in the fourth word from the end and the product index in the third.
            // The product index counts from 1 to 4 in the order of ids.
            assertEquals(versions[i], w[w.length - 4]);
            assertEquals(i + 1, w[w.length - 3]);
        }
    }

    @Test
    public void listFormPutsEachKeyAtItsOffsetAndRefreshesTheChecksums() throws Exception {
        byte[] image = raw(R.raw.ralrovo302);
        int[] before = words(CsConfig.mergeKeys(image, Collections.<CskeyItem>emptyList()));
        List<CskeyItem> keys = shippedKeys();
        for (CskeyItem key : keys) {
            for (int i = 0; i < key.value.length; i++) {
                // Each byte gets a value built from the key id and its position, so every key's
                // words differ and a key written at the wrong offset shows up.
                key.value[i] = (byte) (key.id * 16 + i);
            }
        }
        int[] w = words(CsConfig.mergeKeys(image, keys));
        for (CskeyItem key : keys) {
            for (int i = 0; i < key.length; i++) {
                // A key's length counts words and its value holds twice as many bytes, assembled
                // low byte first. Offsets count from the start of the CS block.
                assertEquals(key.name, (key.value[2 * i] & 0xFF) | (key.value[2 * i + 1] & 0xFF) << 8,
                        w[CS + key.offset + i]);
            }
        }
        // w[2] is the first block's CRC and w[5] is the header CRC. Both must change once the keys
        // alter the block's contents.
        assertNotEquals(before[2], w[2]);
        assertNotEquals(before[5], w[5]);
        assertChecksumsHold(w);

        // A key changed in the text without its checksums is made consistent again by the merge.
        String tampered = new String(image, StandardCharsets.US_ASCII).replace("@0007 0000", "@0007 BEEF");
        int[] t = words(CsConfig.mergeKeys(tampered.getBytes(StandardCharsets.US_ASCII),
                Collections.<CskeyItem>emptyList()));
        assertEquals(0xBEEF, t[CS + 1]);
        assertNotEquals(before[2], t[2]);
        assertChecksumsHold(t);
    }

    @Test
    public void valueFormWritesAddressTrimAndGivenRootsLikeTheKeysTheSensorSends() throws Exception {
        byte[] image = raw(R.raw.taylor303);
        String identityRoot = "00112233445566778899aabbccddeeff";
        int[] w = words(CsConfig.mergeKeys(image, "AA:BB:CC:DD:EE:FF", (byte) 0x9C, identityRoot, null));
        // The address string is written from its last pair down: EE FF becomes the word 0xEEFF at
        // CS+1, and so on up to 0xAABB at CS+3. The trim byte alone then fills CS+4.
        assertArrayEquals(new int[]{0xEEFF, 0xCCDD, 0xAABB, 0x009C}, Arrays.copyOfRange(w, CS + 1, CS + 5));
        // The identity root hex is read as the bytes 00, 11, and so on, paired low byte first. Its
        // first word at CS+13 is therefore 0x1100 and its eighth word, at CS+20, is 0xFFEE.
        assertEquals(0x1100, w[CS + 13]);
        assertEquals(0xFFEE, w[CS + 20]);
        assertEquals(0, w[CS + 21]); // no encryption root given
        assertChecksumsHold(w);

        // The same keys as the sensor sends them (address low byte first) merge to the same image.
        List<CskeyItem> keys = shippedKeys();
        // Removing index 4 before index 2 keeps index 2 pointing at user_keys; in the other order
        // the later index would shift. What remains is bd_address, crystal_trim and identity_root.
        keys.remove(4); // encryption_root
        keys.remove(2); // user_keys
        byte[] address = {(byte) 0xFF, (byte) 0xEE, (byte) 0xDD, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA};
        System.arraycopy(address, 0, keys.get(0).value, 0, 6);
        keys.get(1).value[0] = (byte) 0x9C;
        for (int i = 0; i < 16; i++) {
            keys.get(2).value[i] = (byte) (i * 0x11);
        }
        // Equal arrays show that the value form writes these three keys exactly as the list form
        // does, and leaves the removed keys as the list form leaves them.
        assertArrayEquals(words(CsConfig.mergeKeys(image, keys)), w);
    }

    @Test
    public void rejectsImagesThatAreNotWordsOrDoNotMatchTheirHeader() {
        // The three images fail in turn on a three-digit word, on a missing word, and on a header
        // that declares one two-word block when only the four header words are present.
        byte[] shortWord = "@0000 0001\r\n@0001 001\r\n".getBytes(StandardCharsets.US_ASCII);
        byte[] noWord = "@0000 0001\r\n@0001\r\n".getBytes(StandardCharsets.US_ASCII);
        byte[] tooShort = "@0000 0001\r\n@0001 0002\r\n@0002 0000\r\n@0003 0000\r\n".getBytes(StandardCharsets.US_ASCII);
        for (byte[] image : new byte[][]{shortWord, noWord, tooShort}) {
            assertThrows(IncorrectImageException.class,
                    () -> CsConfig.mergeKeys(image, Collections.<CskeyItem>emptyList()));
        }
    }
}
