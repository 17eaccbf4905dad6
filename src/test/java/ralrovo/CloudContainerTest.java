/*
 * Checks, through the SDK and the test server, that containers reach the server with their owner,
 * name, metadata and avatar. It also checks that each account syncs only its own containers, and
 * that device links and device records travel both ways. Each test signs up first, acts through
 * the container manager, linking controller or device, and then waits on a Result or polls the
 * server with await. The server keeps metadata as a string that nests the values under the app's
 * package name. syncNewer acts as another client by feeding back a later-dated copy of the
 * server's record.
 */
package ralrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Containers, their avatars, device links and device records, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudContainerTest extends CloudTestSupport {

    /**
     * Serial of the device linked in these tests; the relink test adds a second serial.
     */
    static final String SERIAL = "00AB1242";

    @Test
    public void aContainerIsAddedRenamedGivenMetadataAndRemoved() throws Exception {
        signUp();
        Container container = addContainer();
        String id = container.getIdentifier();
        assertEquals(USER, server.container(id).get("ownerUsername").getAsString());
        // A new container starts with proximity and motion off and a usage-reset date already set.
        assertFalse(container.isProximityEnabled());
        assertFalse(container.isMotionEnabled());
        assertNotNull(container.getLastUsageReset());

        container.setName("Viola");
        container.setMetadata(new JSONObject().put("HHMD", 60));
        // The name and the metadata are sent asynchronously, so the test polls until the server
        // has both.
        await("the name and metadata", () -> server.container(id).has("name")
                && server.container(id).get("contents").getAsString().contains("HHMD"));
        assertEquals("Viola", server.container(id).get("name").getAsString());
        JSONObject contents = new JSONObject(server.container(id).get("contents").getAsString());
        assertEquals(60, contents.getJSONObject(context.getPackageName()).getInt("HHMD"));
        settle();

        Result<Void> remove = new Result<>();
        // Removal must delete the server record and empty the local list.
        sdk.getContainerManager().removeContainer(container, remove);
        remove.ok();
        assertNull(server.container(id));
        assertTrue(sdk.getContainerManager().getContainers().isEmpty());
    }

    @Test
    public void eachAccountSeesOnlyItsOwnContainers() throws Exception {
        signUp();
        addContainer();
        signOut();
        // A second account registers and signs in; its sync must not bring back the first
        // account's container.
        register(account("bea@strings.test", PASSWORD)).ok();
        signIn("bea@strings.test", PASSWORD).ok();
        Container own = addContainer();

        Result<Void> sync = new Result<>();
        sdk.getCloud().getUser().syncContainers(sync);
        sync.ok();

        assertEquals(1, sdk.getContainerManager().getContainers().size());
        // The synced list holds the same Container object that was added, not a copy.
        assertSame(own, sdk.getContainerManager().getContainers().get(0));
    }

    @Test
    public void theContainerAvatarIsUploadedAndDownloadedAfterSigningInAgain() throws Exception {
        signUp();
        Container container = addContainer();
        // A small solid-blue bitmap, so the pixel read after the round trip must be blue.
        Bitmap avatar = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.BLUE);

        container.setImage(avatar);

        // The upload is asynchronous; the server record gains an avatarLink once it is done.
        await("the uploaded avatar", () -> server.container(container.getIdentifier()).has("avatarLink"));
        signOut();
        signIn(EMAIL, PASSWORD).ok();
        Result<Void> sync = new Result<>();
        sdk.getCloud().getUser().syncContainers(sync);
        sync.ok();
        Container again = sdk.getContainerManager().getContainerById(container.getIdentifier());
        // After signing in again, the image arrives asynchronously, so the test waits for it.
        await("the downloaded avatar", () -> again.getImage() != null);
        assertEquals(Color.BLUE, again.getImage().getPixel(2, 2));
    }

    @Test
    public void aDeviceIsLinkedAndUnlinked() throws Exception {
        signUp();
        Container container = addContainer();
        Device sensor = new Device(null);
        sensor.setSerialNumber(SERIAL);

        Result<Void> link = new Result<>();
        container.getLinkingController().linkDeviceNetworkOnly(sensor, link);
        link.ok();
        // The link shows on both sides: the server lists the serial on the container and holds a
        // record for the device, and locally the container and device refer to each other.
        assertEquals(SERIAL, server.container(container.getIdentifier()).getAsJsonArray("linkedDevices").get(0).getAsString());
        assertEquals("Ralrovo", server.device(SERIAL).get("deviceType").getAsString());
        assertSame(sensor, container.getDevice());
        assertSame(container, sensor.getContainer());

        Result<Void> unlink = new Result<>();
        container.getLinkingController().unlinkDevice(unlink);
        unlink.ok();
        // Unlinking empties the server's list and clears both local references.
        assertEquals(0, server.container(container.getIdentifier()).getAsJsonArray("linkedDevices").size());
        assertNull(container.getDevice());
        assertNull(sensor.getContainer());
    }

    @Test
    public void aRenameAndARelinkByAnotherClientAreTakenFromTheServer() throws Exception {
        signUp();
        Container container = addContainer();
        String id = container.getIdentifier();
        container.setMetadata(new JSONObject().put("HHMD", 60));
        await("the metadata", () -> server.container(id).get("contents").getAsString().contains("HHMD"));
        Device sensor = new Device(null);
        sensor.setSerialNumber(SERIAL);
        Result<Void> link = new Result<>();
        container.getLinkingController().linkDeviceNetworkOnly(sensor, link);
        link.ok();

        // A copy of the server's current record, to be edited the way another client would edit
        // it.
        JsonObject copy = server.container(id);
        copy.addProperty("name", "Cello");
        syncNewer(copy);
        assertEquals("Cello", container.getName());

        Device other = new Device(null);
        other.setSerialNumber("00AB1243");
        // Registered with the device manager so that the synced serial can be matched to this
        // object.
        sdk.getDeviceManager().addDevice(other);
        // Replaces the linked list with one that holds only the new serial.
        copy.add("linkedDevices", new JsonArray());
        copy.getAsJsonArray("linkedDevices").add(other.getSerialNumber());
        syncNewer(copy);
        assertSame(other, container.getDevice());
    }

    /** Syncs the containers with this copy of the server's, dated a minute later, as another client left it. */
    private void syncNewer(JsonObject copy) {
        // ISODateAdapter writes the date in the server's string form and lets Gson read the copy's
        // date fields back into a Container.
        ISODateAdapter dates = new ISODateAdapter();
        // A minute past now, so the copy is dated later than the local container.
        copy.addProperty("lastModified", dates.serializeToString(new Date(System.currentTimeMillis() + 60_000)));
        Container serverContainer = new GsonBuilder().registerTypeAdapter(Date.class, dates).create().fromJson(copy, Container.class);
        sdk.getContainerManager().syncContainers(Collections.singletonList(serverContainer), new ArrayList<>());
    }

    @Test
    public void syncDevicePushesTheNewerLocalRecord() throws Exception {
        signUp();
        Container container = addContainer();
        Device sensor = new Device(null);
        sensor.setSerialNumber(SERIAL);
        Result<Void> link = new Result<>();
        container.getLinkingController().linkDeviceNetworkOnly(sensor, link);
        link.ok();
        // A first sync before the change, so the sync below has a server record to update.
        Result<Void> first = new Result<>();
        sensor.syncDevice(first);
        first.ok();

        // Changing the metadata gives the device a local record that the next sync pushes.
        sensor.setMetadata(new JSONObject().put("calibration", 1.5));
        Result<Void> sync = new Result<>();
        sensor.syncDevice(sync);
        sync.ok();

        await("the pushed record", () -> server.device(SERIAL).has("metadata"));
        JsonObject record = server.device(SERIAL);
        JSONObject metadata = new JSONObject(record.get("metadata").getAsString());
        assertEquals(1.5, metadata.getJSONObject(context.getPackageName()).getDouble("calibration"), 0);
        // The server's lastModified equals the local one, compared in the adapter's string form.
        assertEquals(new ISODateAdapter().serializeToString(sensor.getLastModified()), record.get("lastModified").getAsString());
    }
}
