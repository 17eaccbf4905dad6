package ralrovo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import ralrovo.purchasing.PurchasingCallback;
import standin.cloud.CloudServer;

/**
 * Shared by the cloud tests: a cleared cloud stand-in, the SDK started as the app starts it, an
 * account, and waiting for the SDK's callbacks, which come on OkHttp's threads.
 */
abstract class CloudTestSupport {

    static final String EMAIL = "ada@strings.test";
    /**
     * The username the server keys accounts on.
     */
    static final String USER = EMAIL + "+ralrovo";
    static final String PASSWORD = "Secret123";

    CloudServer server;
    Context context;
    SystemManager sdk;

    @Before
    public void startSdk() {
        server = CloudServer.start();
        // Cleared before each test so no account or record from another test is seen.
        server.reset();
        context = RuntimeEnvironment.getApplication();
        sdk = TestSdk.start(context);
    }

    /** Lets the SDK's calls and saves under way end (after each test, so that they end in it and not in the next). */
    @After
    public void settle() {
        TestSdk.settle();
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Results posted to the main thread run only when its looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives OkHttp's threads time to run between checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A callback of either kind that keeps how it ended. */
    static class Result<T> extends PurchasingCallback<T> {
        /**
         * Volatile: callbacks set these on other threads than the one that waits.
         */
        volatile boolean done;
        volatile boolean failed;
        volatile Throwable error;
        volatile T value;

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onSuccess(T result) {
            // Written before handing on to the superclass, so a done set from there already sees
            // the value.
            value = result;
            super.onSuccess(result);
        }

        @Override
        public void onFailure(Throwable error) {
            this.error = error;
            // Set before done, so a waiter that sees done also sees the failure.
            failed = true;
            done = true;
        }

        /**
         * Waits, rethrows a failure with its cause, and returns the value (null for Void).
         */
        T ok() {
            await("the callback", () -> done);
            if (failed) {
                throw new AssertionError("failed", error);
            }
            return value;
        }

        /**
         * The opposite of ok(): succeeding is what makes the test fail.
         */
        Throwable failed() {
            await("the callback", () -> done);
            assertTrue("succeeded", failed);
            return error;
        }
    }

    static Map<String, String> account(String email, String password) {
        Map<String, String> info = new HashMap<>();
        info.put("firstname", "Ada");
        info.put("lastname", "Lovelace");
        info.put("email", email);
        info.put("password", password);
        return info;
    }

    Result<Void> register(Map<String, String> info) {
        Result<Void> result = new Result<>();
        sdk.getCloud().registerNewUser(info, result);
        return result;
    }

    Result<Void> signIn(String email, String password) {
        Result<Void> result = new Result<>();
        sdk.getCloud().login(email, password, result);
        return result;
    }

    /** Registers the account and signs it in. */
    User signUp() {
        register(account(EMAIL, PASSWORD)).ok();
        signIn(EMAIL, PASSWORD).ok();
        // The user only exists once signed in.
        return sdk.getCloud().getUser();
    }

    void signOut() {
        Result<Void> result = new Result<>();
        sdk.getCloud().logout(result);
        result.ok();
    }

    Container addContainer() throws Exception {
        Container container = new Container();
        Result<Void> result = new Result<>();
        sdk.getContainerManager().addContainer(container, result);
        result.ok();
        return container;
    }

    /** The last broadcast of this action, or null. */
    Intent lastBroadcast(String action) {
        Intent last = null;
        // Scans every broadcast so the last match wins.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }
}
