/*
 * Exercises the signed-in user's account data against the test server. Each test signs up through
 * the inherited helpers, acts on the User taken from sdk.getCloud(), then uses await until the
 * server record or the local User shows the effect. Several tests sign out and back in to show
 * that local state starts empty after a new sign-in and that only an update check or a sync fills
 * it again. Result objects turn each asynchronous callback into a blocking ok() call that fails
 * the test on error.
 */
package ralrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's sync, profile, avatar, hubs and upgrade eligibility, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudUserTest extends CloudTestSupport {

    @Test
    public void checkForUpdatesBringsBackTheProfileAndContainersAfterSigningInAgain() throws Exception {
        signUp();
        Container cello = addContainer();
        signOut();
        // A fresh sign-in leaves the profile and containers unloaded. The two asserts below pin
        // that starting point, so the later await proves that checkForUpdates did the loading.
        signIn(EMAIL, PASSWORD).ok();
        User user = sdk.getCloud().getUser();
        assertNull(user.getFirstName());
        assertTrue(sdk.getContainerManager().getContainers().isEmpty());

        Result<Void> check = new Result<>();
        user.checkForUpdates(check);
        check.ok();

        // The callback can return before the data lands, so the test polls for both the name and
        // the container, looked up by its identifier.
        await("the profile and the container", () -> "Ada".equals(user.getFirstName())
                && sdk.getContainerManager().getContainerById(cello.getIdentifier()) != null);
        assertEquals(cello.getIdentifier(), lastBroadcast("com.ralrovo.container.edited").getStringExtra("com.ralrovo.container"));
    }

    @Test
    public void profileEditsAndMetadataArePushed() throws Exception {
        User user = signUp();
        Result<Void> sync = new Result<>();
        // The profile is synced first so it exists locally before it is edited. The setters below
        // then push on their own, with no further sync call.
        user.sync(sync);
        sync.ok();

        user.setFirstName("Augusta");
        user.setMetadata(new JSONObject().put("units", "celsius"));

        await("the pushed profile", () -> "Augusta".equals(server.user(USER).get("givenName").getAsString()));
        // The server keeps metadata as a JSON string keyed by the app's package name, so the
        // locally set value sits one level down, under that key.
        JSONObject contents = new JSONObject(server.user(USER).get("contents").getAsString());
        assertEquals("celsius", contents.getJSONObject(context.getPackageName()).getString("units"));
        assertEquals("celsius", user.getMetadata().getString("units"));
    }

    @Test
    public void theAvatarIsUploadedAndDownloadedAfterSigningInAgain() {
        User user = signUp();
        Bitmap avatar = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.RED);

        user.setImage(avatar);

        await("the uploaded avatar", () -> server.user(USER).has("avatarLink"));
        signOut();
        signIn(EMAIL, PASSWORD).ok();
        User again = sdk.getCloud().getUser();
        // The avatar is not fetched at sign-in; only the sync below downloads it.
        assertNull(again.getImage());
        Result<Void> sync = new Result<>();
        again.sync(sync);
        sync.ok();
        await("the downloaded avatar", () -> again.getImage() != null);
        assertEquals(8, again.getImage().getWidth());
        // Checking a pixel as well as the width shows that the image content came back, not only
        // its size.
        assertEquals(Color.RED, again.getImage().getPixel(3, 3));
    }

    @Test
    public void thisPhoneIsAHubThatIsNotifiedAndDeletedAtLogout() {
        User user = signUp();
        // Sign-up registers this phone as a hub in the background, so the test waits for its id
        // before it reads the server's hub list.
        await("this phone's hub", () -> user.getUserHubId() != null);
        JsonObject hub = server.hubs(USER).get(0);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), hub.get("notificationTokenId").getAsString());

        Result<Void> notify = new Result<>();
        user.notifyAllHubs("Cello", "Humidity is low", notify);
        notify.ok();
        JsonObject sent = server.notifications().get(0);
        assertEquals("Humidity is low", sent.get("message").getAsString());
        // The sent notification names its target by this phone's hub id, which ties the message to
        // the hub registered above.
        assertEquals(user.getUserHubId(), sent.getAsJsonArray("hubs").get(0).getAsJsonObject().get("hubId").getAsString());

        signOut();
        // The assert runs straight after signOut with no wait, so the hub deletion has finished by
        // the time signOut returns.
        assertTrue(server.hubs(USER).isEmpty());
    }

    @Test
    public void upgradeEligibilityStaysFalseWhenTheAvailabilityFileCannotBeHad() throws Exception {
        User user = signUp();
        Result<Void> sync = new Result<>();
        user.sync(sync);
        sync.ok();
        // The creation date is set only after the sync, so the eligibility check below runs with
        // it present.
        assertNotNull(user.getCreationDate());

        user.checkIfEligibleForOTU();

        // The transfer observer is a private field, so reflection reads it in order to watch the
        // download directly. Renaming the field breaks this test.
        java.lang.reflect.Field observer = User.class.getDeclaredField("transferObserver");
        observer.setAccessible(true);
        com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver transfer =
                (com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver) observer.get(user);
        // refresh() reloads the stored transfer record on each poll, so getState() can see the
        // change to FAILED.
        await("the failed download", () -> { transfer.refresh(); return transfer.getState().name().equals("FAILED"); });
        // A failed download leaves eligibility at false instead of setting it.
        assertFalse(user.getEligibleForUpgrade());
    }
}
