/*
 * Checks that CsKeyXmlParser reads, in file order, the name, id, word offset, word length and
 * value buffer of each key for the requested build from the shipped key database, and returns
 * nothing for an unlisted build.
 */
package ralrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.ralrovo.app.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CsKeyXmlParserTest {

    @Test
    public void readsTheKeysOfTheRequestedBuildFromTheShippedDatabase() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<String> keys = new ArrayList<>();
        for (CskeyItem item : new CsKeyXmlParser().parse(res.openRawResource(R.raw.cskey_db), 0)) {
            keys.add(item.name + " " + item.id + " " + item.offset + " " + item.length + " " + item.value.length);
        }
        // Each value buffer holds two bytes per word of length; for example, bd_address with 3
        // words gets 6 bytes.
        assertEquals(List.of("bd_address 1 1 3 6", "crystal_trim 2 4 1 2", "user_keys 4 5 8 16",
                "identity_root 17 13 8 16", "encryption_root 18 21 8 16"), keys);

        // Build 7 has no entries, so the parser returns an empty list instead of failing.
        assertTrue(new CsKeyXmlParser().parse(res.openRawResource(R.raw.cskey_db), 7).isEmpty());
    }
}
