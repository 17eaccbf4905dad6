package ralrovo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Starts the SDK for a test as SplashActivity starts it. Robolectric keeps one class loader for all
 * tests, so the SDK's singletons outlive a test: reset() forgets them, as a new process would.
 */
public final class TestSdk {

    private TestSdk() {
    }

    public static void reset() {
        try {
            // getField finds public fields only, so started must stay public; setAccessible covers
            // a non-public enclosing class.
            Field started = Class.forName("ralrovo.SystemManager$SystemManagerTracker").getField("started");
            started.setAccessible(true);
            started.set(null, false);
            Field foreground = Foreground.class.getDeclaredField("instance");
            foreground.setAccessible(true);
            // With no instance left, Foreground.init in start installs a fresh one.
            foreground.set(null, null);
            // Flags of work that a test may have left running.
            Field syncingHubs = User.class.getDeclaredField("syncingHubs");
            syncingHubs.setAccessible(true);
            syncingHubs.set(null, false);
            Field auditActive = SyncManager.class.getDeclaredField("auditActive");
            auditActive.setAccessible(true);
            auditActive.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the SDK's calls and saves under way end. */
    public static void settle() {
        Dispatcher dispatcher;
        try {
            Field builder = ServiceGenerator.class.getDeclaredField("httpClienBuilder");
            builder.setAccessible(true);
            // A client built from the builder uses the builder's dispatcher, so its count covers
            // every call made by clients built from it.
            dispatcher = ((OkHttpClient.Builder) builder.get(null)).build().dispatcher();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        CloudTestSupport.await("the calls under way",
                () -> dispatcher.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        CountDownLatch saved = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countdown runs only after every save
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        CloudTestSupport.await("the saves under way", () -> saved.getCount() == 0);
    }

    /** Stops the repeating work of the SDK that is running, as the end of its process would. */
    public static void stop() {
        SystemManager sdk = SystemManager.shared();
        if (sdk != null) {
            // The BLE manager can be absent, so it is checked before its scans are stopped.
            if (sdk.getBLEManager() != null) {
                sdk.getBLEManager().stopAggressiveScanning();
                sdk.getBLEManager().stopKeepAlive();
            }
            // The sync and PUT queues repeat on their own and would go on into the next test.
            sdk.getCloud().getSyncManager().stop();
            sdk.getCloud().getPUTQueue().stop();
        }
    }

    /** Config as SplashActivity.initSensorConfig builds it; BLE follows the adapter's state. */
    public static SystemManager start(Context context) {
        // Reset first, so a started flag left by an earlier test cannot skip startWithConfig.
        reset();
        // The SDK reads the cloud's address once per JVM, so the stand-in is up before any start.
        standin.cloud.CloudServer.start();
        Foreground.init((android.app.Application) context.getApplicationContext());
        Config config = new Config();
        config.setRealtimeMode(false);
        config.setServer(Config.Server.SERVER_PRODUCTION);
        config.setContext(context.getApplicationContext());
        config.setAccountTag("+ralrovo");
        config.setBLESupported(true);
        config.setSupportedDeviceTypes(new Device.DeviceType[]{Device.DeviceType.DEVICE_TYPE_RALROVO});
        SystemManager.startWithConfig(config);
        return SystemManager.shared();
    }
}
