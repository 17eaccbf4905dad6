/*
 * Runs the account flows of the SDK against the test cloud server, through the shared support that
 * starts the SDK and waits for callbacks. Registration checks the fields locally before any
 * request, and a restart checks what was saved at sign-in or cleared at logout. Wrong passwords
 * and an unreachable server both fail with an Unknown cloud error and leave the user logged out.
 */
package ralrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrovo.exception.AccountCreationException;
import ralrovo.exception.CloudException;

/** Sign-in, registration, password reset, logout and the next start, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest extends CloudTestSupport {

    @Test
    public void registerChecksTheFieldsFirstAndRefusesATakenName() {
        // "secret123" has no capital, so registration fails locally and no user is created on the
        // server.
        Throwable local = register(account(EMAIL, "secret123")).failed();
        assertTrue(local instanceof AccountCreationException.PasswordMissingCapitalLetter);
        assertNull(server.user(USER));

        // A mixed-case address is stored lowercased as EMAIL, which is why the user is found under
        // USER.
        register(account("Ada@Strings.test", PASSWORD)).ok();
        JsonObject user = server.user(USER);
        assertEquals("Lovelace", user.get("surname").getAsString());
        assertEquals(EMAIL, user.get("emailAddress").getAsString());
        // Registering does not sign the user in.
        assertEquals(Cloud.UserState.USER_STATE_LOGGED_OUT, sdk.getCloud().getUserStatus());

        // A second registration with the same address is refused by the server.
        assertTrue(register(account(EMAIL, PASSWORD)).failed() instanceof CloudException.AccountAlreadyExists);
    }

    @Test
    public void aSignInIsSavedAndRestoredAtTheNextStart() throws Exception {
        signUp();
        assertEquals(Cloud.UserState.USER_STATE_LOGGED_IN, sdk.getCloud().getUserStatus());
        Container cello = addContainer();
        // The restart below only finds the user once the saved file has been written, hence the
        // wait.
        await("the saved user", () -> sdk.getCloud().getDataPath().exists());

        sdk = TestSdk.start(context);

        User user = sdk.getCloud().getUser();
        assertEquals(Cloud.UserState.USER_STATE_LOGGED_IN, sdk.getCloud().getUserStatus());
        assertEquals(EMAIL, user.getUsername());
        Container restored = sdk.getContainerManager().getContainerById(cello.getIdentifier());
        // The container comes back without a linked device.
        assertNull(restored.getLinkedDeviceSerialNumber());
        Result<Void> sync = new Result<>();
        user.sync(sync);
        // The first name comes from the server's account after the sync.
        sync.ok();
        assertEquals("Ada", user.getFirstName());
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheResetGoesOutWithoutIt() {
        register(account(EMAIL, PASSWORD)).ok();

        // A wrong password gives the generic Unknown error, not a specific one.
        assertTrue(signIn(EMAIL, "Wrong1234").failed() instanceof CloudException.Unknown);
        assertEquals(Cloud.UserState.USER_STATE_LOGGED_OUT, sdk.getCloud().getUserStatus());

        Result<Void> reset = new Result<>();
        sdk.getCloud().sendPasswordResetEmail(EMAIL, reset);
        reset.ok();
        JsonObject request = server.passwordResets().get(0);
        assertEquals(EMAIL, request.get("userEmailAddress").getAsString());
        assertEquals("Ralrovo", request.get("brand").getAsString());
        // The reset request goes out without sending the credential.
        assertFalse(request.get("credentialSent").getAsBoolean());
    }

    @Test
    public void logoutRightAfterSignInLeavesNobodyForTheNextStart() {
        User user = signUp();

        signOut();

        assertEquals(Cloud.UserState.USER_STATE_LOGGED_OUT, sdk.getCloud().getUserStatus());
        // Logout drops the credential from the user object still held.
        assertNull(user.getCredential());
        // Lets the saves under way finish, so the restart reads the state left by the logout.
        settle();
        sdk = TestSdk.start(context);
        assertNull(sdk.getCloud().getUser());
        assertEquals(Cloud.UserState.USER_STATE_LOGGED_OUT, sdk.getCloud().getUserStatus());
    }

    @Test
    public void anUnreachableServerFailsTheSignIn() {
        register(account(EMAIL, PASSWORD)).ok();
        // Unreachable only after registration, so only the sign-in meets the failure.
        server.setReachable(false);

        Throwable error = signIn(EMAIL, PASSWORD).failed();

        assertTrue(error instanceof CloudException.Unknown);
        // The network failure is kept as the cause.
        assertTrue(error.getCause() instanceof IOException);
        assertEquals(Cloud.UserState.USER_STATE_LOGGED_OUT, sdk.getCloud().getUserStatus());
    }
}
