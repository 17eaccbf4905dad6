/*
 * Walks the add-instrument screen after pairing. The Done button stays disabled until a name is
 * typed; a type is then picked from the wheel and an avatar is chosen. On Done, the name, the
 * type-derived limits and the avatar must land on the container locally and in the fake cloud.
 */
package com.almero.humiditrak.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

import com.almero.humiditrak.ListTestSupport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrovo.app.R;

import ralrovo.Container;

public class AddNewInstrumentTest extends ListTestSupport {

    @Test
    public void nameTypeAndAvatarAreSavedToTheNewContainerAndReachTheCloud() {
        Container container = pair(signIn());
        AddNewInstrumentActivity add = next(AddNewInstrumentActivity.class);
        idle(Duration.ZERO);
        // A popup shown on opening is dismissed before the form is used.
        popup().dismiss();
        assertFalse(add.findViewById(R.id.btn_done).isEnabled());

        ((EditText) add.findViewById(R.id.et_instrument_name)).setText("Cellar");
        assertTrue(add.findViewById(R.id.btn_done).isEnabled());
        tap(add, R.id.value1);
        // Item 3 of the type wheel is Wine, as the next check confirms.
        pick(3);
        assertEquals("Wine", ((TextView) add.findViewById(R.id.value1)).getText().toString());
        // The avatar timestamp from before the change lets the final await tell when the new
        // upload has reached the cloud.
        String avatarAt = cloud.container(container.getIdentifier()).get("avatarLastModified").getAsString();
        pickAvatar(add, 4);
        tap(add, R.id.btn_done);
        idle(Duration.ZERO);

        assertTrue(add.isFinishing());
        assertEquals("Cellar", container.getName());
        // Only the name, the type and the avatar were entered, so this limit and LTEMP of 7 below
        // come from the screen after Wine was chosen.
        assertEquals(0.75, container.getMetadataDouble("HHMD", 0), 1e-6);
        // The cloud copy is updated asynchronously; waiting for TYPE to appear in its contents
        // keeps the test from reading it too early.
        await(() -> cloud.container(container.getIdentifier()).get("contents").getAsString().contains("TYPE"));
        JsonObject stored = cloud.container(container.getIdentifier());
        assertEquals("Cellar", stored.get("name").getAsString());
        JsonObject metadata = JsonParser.parseString(stored.get("contents").getAsString()).getAsJsonObject()
                .getAsJsonObject("com.ralrovo.humiditrak");
        assertEquals("Wine", metadata.get("TYPE").getAsString());
        assertEquals(7, metadata.get("LTEMP").getAsDouble(), 1e-6);
        assertNotNull(container.getImage());
        await(() -> !avatarAt.equals(cloud.container(container.getIdentifier()).get("avatarLastModified").getAsString()));
    }
}
