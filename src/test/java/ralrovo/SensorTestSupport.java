package ralrovo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.sensor.Sensor;

/**
 * The cloud tests' support with Bluetooth on before the SDK starts and a signed-in user. The sensors
 * answer on the main looper while the SDK's BLE queue works on a thread of its own.
 */
public abstract class SensorTestSupport extends CloudTestSupport {

    @Before
    @Override
    public void startSdk() {
        // BLE follows the adapter's state at start, so Bluetooth is turned on first.
        Sensor.bluetooth(true);
        super.startSdk();
        signUp();
    }

    /** Runs the main looper task by task until the condition holds, for five seconds at most. */
    public static void idleUntil(BooleanSupplier done) {
        // Wall-clock time, since the looper's clock advances only when a test moves it.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // An idle looper means an answer is still due from the BLE queue's thread, so wait a
            // moment rather than spin.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                pause();
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** Runs the main looper until nothing has come to it for a while. */
    public static void quiet() {
        long quietSince = System.currentTimeMillis();
        // Each burst of work resets the 150 ms window, so this returns only after 150 ms with no
        // tasks.
        while (System.currentTimeMillis() - quietSince < 150) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    Device found(String serial) {
        for (Device device : sdk.getDeviceManager().getDevices()) {
            if (serial.equals(device.getSerialNumber())) {
                return device;
            }
        }
        return null;
    }

    /** As the app links a sensor: found by a scan, linked to a new container in the cloud, auto-connect on. */
    Device link(Sensor sensor, String serial) throws Exception {
        sdk.getDeviceManager().startScanning();
        sensor.advertise();
        // The device exists only once the scan has reported the advertisement.
        idleUntil(() -> found(serial) != null);
        Device device = found(serial);
        Result<Void> linked = new Result<>();
        addContainer().getLinkingController().linkDeviceNetworkOnly(device, linked);
        linked.ok();
        // Auto-connect is turned on only after the link, as the app does.
        device.setAutoConnect(true);
        return device;
    }

    /**
     * Counts every broadcast with this action sent so far, not only new ones.
     */
    static long broadcasts(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).filter(action::equals).count();
    }
}
