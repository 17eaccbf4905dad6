package ralrovo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.sensor.Sensor;
import standin.sensor.ShadowSensorGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorGatt.class)
public class SensorJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void scanKeepsTheAdvertisingSensorsOfTheConfiguredTypes() {
        Sensor.bluetooth(true);
        SystemManager sdk = TestSdk.start(app);
        Sensor ours = new Sensor("C0:00:00:00:00:01", "00AB1242", "3.0.2");
        Sensor other = new Sensor("C0:00:00:00:00:02", "00AB1201", "3.0.2");
        ours.temperature = -2.5;

        sdk.getDeviceManager().startScanning();
        ours.advertise();
        other.advertise();
        shadowOf(Looper.getMainLooper()).idle();

        List<Device> devices = sdk.getDeviceManager().getDevices();
        assertEquals(1, devices.size());
        Device device = devices.get(0);
        assertEquals("00AB1242", device.getSerialNumber());
        assertEquals(45.5, device.getAdvertisementHumidity(), 0);
        assertEquals(-2.5, device.getAdvertisementTemperature(), 0);
        assertEquals(87, device.getAdvertisementBattery());
        assertEquals(0, device.getErrorCode());
        assertEquals(-61, device.getRSSI());
        Intent advertising = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("com.ralrovo.device.advertising")).findFirst().get();
        assertEquals("00AB1242", advertising.getStringExtra("com.ralrovo.device"));
    }
}
