/*
 * Runs the SDK's sensor jobs end to end against simulated sensors whose Bluetooth answers are
 * shadowed on the main looper. The jobs covered are scanning, connecting, draining history, live
 * reads and pushes, settings writes, notification switching, Bluetooth loss, realtime mode and the
 * upgrade gate. Most tests link a sensor through the inherited link helper, then drive the looper
 * with idleUntil until a visible result appears and with quiet until no more tasks come. The
 * asserts read both sides: the Device and Container state, broadcasts and cloud queue on the SDK
 * side, and the writes and settings the sensor recorded.
 */
package ralrovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ralrovo.exception.BLEQueueException;
import ralrovo.exception.DeviceNotReadyForUpgradeException;
import ralrovo.exception.DeviceWriteException;
import standin.sensor.Sensor;
import standin.sensor.ShadowSensorGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorGatt.class)
public class SensorJobsTest extends SensorTestSupport {

    @Test
    public void scanKeepsTheAdvertisingSensorsOfTheConfiguredTypes() {
        Sensor ours = new Sensor("C0:00:00:00:00:01", "00AB1242", "3.0.2");
        Sensor other = new Sensor("C0:00:00:00:00:02", "00AB1201", "3.0.2");
        // A below-zero temperature checks that the advertised value keeps its sign.
        ours.temperature = -2.5;

        sdk.getDeviceManager().startScanning();
        ours.advertise();
        other.advertise();
        // The sensors answer on the main looper, so the looper must run before any scan result
        // appears.
        shadowOf(Looper.getMainLooper()).idle();

        List<Device> devices = sdk.getDeviceManager().getDevices();
        // Only the first sensor's serial is of a type the SDK is configured to keep, so the second
        // sensor is dropped even though it advertises too.
        assertEquals(1, devices.size());
        Device device = devices.get(0);
        assertEquals("00AB1242", device.getSerialNumber());
        assertEquals(45.5, device.getAdvertisementHumidity(), 0);
        assertEquals(-2.5, device.getAdvertisementTemperature(), 0);
        assertEquals(87, device.getAdvertisementBattery());
        assertEquals(0, device.getErrorCode());
        assertEquals(-61, device.getRSSI());
        assertEquals("00AB1242", lastBroadcast("com.ralrovo.device.advertising").getStringExtra("com.ralrovo.device"));
    }

    @Test
    public void connectPicksTheRoutineByRevisionAndADisconnectFailsWhatWaits() throws Exception {
        Sensor v3 = new Sensor("C0:00:00:00:00:03", "00AB1342", "3.0.2");
        Sensor v1 = new Sensor("C0:00:00:00:00:04", "00AB1442", "1.0.0");
        Device d3 = link(v3, "00AB1342");
        Device d1 = link(v1, "00AB1442");
        // The routine class is chosen by software revision: 3.0.2 gets the V3 routine and 1.0.0
        // gets the V1 routine.
        idleUntil(() -> d3.getConnectionRoutine() != null && d1.getConnectionRoutine() != null);
        assertEquals(AsConnectionRoutineV3.class, d3.getConnectionRoutine().getClass());
        assertEquals(AsConnectionRoutineV1.class, d1.getConnectionRoutine().getClass());
        assertEquals(2, broadcasts("com.ralrovo.device.connected"));

        // d3 is dropped while a read of it waits in the queue behind both sessions' reads.
        List<Throwable> failures = new ArrayList<>();
        // This is the standard Battery Level characteristic; the read is left waiting when d3
        // drops.
        d3.getReadController().readCharacteristic("00002a19-0000-1000-8000-00805f9b34fb", new Callback() {
            @Override
            public void onFailure(Throwable error) {
                failures.add(error);
            }
        });
        // Turning auto-connect off is what disconnects d3 here.
        d3.setAutoConnect(false);
        // Also waiting for v1's descriptor write shows that the queue moved on to the other
        // session after failing d3's read.
        idleUntil(() -> !failures.isEmpty() && v1.writes.contains("5d468160/2902:0100"));
        // The waiting read fails with Disconnected as its cause, and d3's connection routine is
        // cleared.
        assertTrue(failures.get(0).getCause() instanceof BLEQueueException.Disconnected);
        assertTrue(broadcasts("com.ralrovo.device.disconnected") > 0);
        assertFalse(v3.isConnected());
        assertNull(d3.getConnectionRoutine());
    }

    @Test
    public void historyIsDrainedIntoContainerDataQueuedForTheCloud() throws Exception {
        Sensor sensor = new Sensor("C0:00:00:00:00:05", "00AB1542", "3.0.2");
        // The records go back 35 intervals of 10 minutes from the sensor's clock, so the newest is
        // one interval old.
        long t0 = sensor.clock() - 35 * 600_000;
        for (int i = 0; i < 35; i++) {
            // Humidity rises by 0.1 per record from 40.0 and temperature by 1 degree from -5, so
            // record 34 has a temperature of 29.
            sensor.logEnvironment(t0 + i * 600_000, 40 + i / 10.0, i - 5);
        }
        sensor.logImpact(t0 + 1_000, 0.5, -1, 2.25);
        sensor.logImpact(t0 + 2_000, 0, 0, 1);
        sensor.logActivity(t0, true);
        sensor.logActivity(t0 + 600_000, false);

        Device device = link(sensor, "00AB1542");
        // The history counts as drained when all three stored counts the sensor reports are zero.
        idleUntil(() -> device.isInitialized() && Arrays.equals(new int[3], sensor.stored()));
        quiet();

        Container container = device.getContainer();
        assertEquals(35, container.getEnvironmentalData().size());
        DataPoint.EnvironmentalDataPoint first = container.getEnvironmentalData().get(0);
        // The one-millisecond tolerance covers rounding to whole ticks.
        assertEquals(t0, first.getDate().getTime(), 1); // to a 1.024 ms tick
        assertEquals(40.0, first.getHumidity(), 0);
        assertEquals(-5.0, first.getTemperature(), 0);
        assertEquals(29.0, container.getEnvironmentalData().get(34).getTemperature(), 0);
        DataPoint.AccelerometerDataPoint impact = container.getAccelerometerData().get(0);
        assertEquals(-1.0, impact.getY(), 0);
        assertEquals(2.25, impact.getZ(), 0);
        assertEquals(2, container.getAccelerometerData().size());
        assertEquals(2, container.getActivityData().size());
        assertTrue(container.getActivityData().get(0).getActivity());
        // Draining also sets the sensor's clock to the phone's time.
        assertEquals(System.currentTimeMillis(), sensor.clock(), 100);
        assertTrue(sensor.writes.contains("5030c190/2902:0200"));
        // The drained data waits in the cloud PUT queue as one body for this container, holding
        // every environmental and accelerometer record.
        ContainerDataBody queued = sdk.getCloud().getPUTQueue().getPendingPUTs().get(0);
        assertEquals(container.getIdentifier(), queued.identifier);
        assertEquals(35, queued.environmentalDataPointBodies.size());
        assertEquals(2, queued.accelerometerDataPointBodies.size());
        // There are two environmental broadcasts because the 35 records are read in two parts, of
        // 30 and 5. The two impacts give only one impact broadcast.
        assertEquals(2, broadcasts("com.ralrovo.container.envdata.detected"));
        assertEquals(1, broadcasts("com.ralrovo.container.impact.detected"));
    }

    @Test
    public void liveValuesAreReadAndPushedIntoTheDeviceAndContainer() throws Exception {
        Sensor sensor = new Sensor("C0:00:00:00:00:06", "00AB1642", "1.0.0");
        Device device = link(sensor, "00AB1642");
        // The test waits for this descriptor write from the version 1 sensor before it reads the
        // settings the connection loaded.
        idleUntil(() -> sensor.writes.contains("5d468160/2902:0100"));
        quiet();

        // These values come from the sensor's settings, read during connection.
        assertEquals(600, device.getMeasurementInterval());
        assertEquals(60, device.getAlertInterval());
        assertEquals(35.0, device.getHardwareTempAlarmMax(), 0);
        assertEquals(Device.AccelerometerMode.ACCELEROMETER_MODE_ACTIVITY_AND_GFORCE, device.getAccelerometerMode());
        assertEquals(2.0, device.getAccelerometerThreshold(), 0);

        sensor.battery = 64;
        byte[][] read = new byte[1][];
        device.getReadController().readCharacteristic("00002a19-0000-1000-8000-00805f9b34fb", new Callback() {
            @Override
            public void onSuccess(byte[] value) {
                read[0] = value;
            }
        });
        // The read hands back the raw bytes and also appends a battery data point, which is
        // checked below.
        idleUntil(() -> read[0] != null);
        List<DataPoint.BatteryDataPoint> battery = device.getContainer().getBatteryData();
        assertEquals(64, battery.get(battery.size() - 1).getBattery());

        sensor.humidity = 52.25;
        sensor.temperature = -7.5;
        // A push, not a read, carries the new humidity and temperature. The reading is stamped
        // with the phone's time, hence the 2-second margin below.
        sensor.push("21a8aa20-3630-11e5-9c4c-0002a5d5c51b");
        idleUntil(() -> device.getContainer().getEnvironmentalData().size() == 1);
        DataPoint.EnvironmentalDataPoint reading = device.getContainer().getEnvironmentalData().get(0);
        assertEquals(52.25, reading.getHumidity(), 0);
        assertEquals(-7.5, reading.getTemperature(), 0);
        assertEquals(System.currentTimeMillis(), reading.getDate().getTime(), 2000);
    }

    @Test
    public void writesChangeTheSensorAndTheDevice() throws Exception {
        Sensor sensor = new Sensor("C0:00:00:00:00:07", "00AB1742", "1.0.0");
        Device device = link(sensor, "00AB1742");
        idleUntil(() -> device.getConnectionRoutine() != null);
        WriteController writer = device.getWriteController();
        List<Object> results = new ArrayList<>();
        Callback result = new Callback() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailure(Throwable error) {
                results.add(error);
            }
        };

        // Seven calls share one callback, so results gather in completion order, and all seven
        // must succeed before the out-of-range write is tried.
        writer.writeEnvironmentalMeasurementInterval(900, result);
        writer.writeEnvironmentalAlertInterval(120, result);
        writer.writeEnvironmentalAlarmLimits(60, 40, 30, 4, result); // as ContainerPresenter writes them
        writer.writeAcceleromterMode(Device.AccelerometerMode.ACCELEROMETER_MODE_ACTIVITY_ONLY, result);
        writer.writeAccelerometerThreshold(9.0f, result);
        writer.blink(1, result);
        device.isLinkable(result);
        idleUntil(() -> results.size() == 7);
        // 16.0 g is step 256, past the range, so it fails at once without going through the queue;
        // that is why results.get(7) is read with no idling.
        writer.writeAccelerometerThreshold(16.0f, result);

        assertEquals(Collections.nCopies(7, "ok"), results.subList(0, 7));
        assertTrue(results.get(7) instanceof DeviceWriteException.DataOutOfRange);
        // 900 is 0x0384, written low byte first over four bytes.
        assertArrayEquals(new byte[]{(byte) 0x84, 3, 0, 0}, sensor.settings.get("38e61100-3630-11e5-81cc-0002a5d5c51b"));
        assertArrayEquals(new byte[]{120, 0, 0, 0}, sensor.settings.get("3d1b5640-3630-11e5-9b71-0002a5d5c51b"));
        // Limits go in hundredths: 60, 40, 30 and 4 become 6000 (0x1770), 4000 (0x0FA0), 3000
        // (0x0BB8) and 400 (0x0190).
        assertArrayEquals(new byte[]{0x70, 0x17, (byte) 0xa0, 0x0f, (byte) 0xb8, 0x0b, (byte) 0x90, 0x01},
                sensor.settings.get("42e37080-3630-11e5-b2c0-0002a5d5c51b"));
        assertArrayEquals(new byte[]{2}, sensor.settings.get("543bbf40-3630-11e5-9f31-0002a5d5c51b"));
        // 9.0 g is 144 steps of 0.0625 g, which is 0x90.
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, sensor.settings.get("57be7d60-3630-11e5-a315-0002a5d5c51b"));
        assertTrue(sensor.writes.containsAll(List.of("69cad9e0:01", "6e01a5c0:0102030405060708")));
        assertEquals(900, device.getMeasurementInterval());
        assertEquals(4.0, device.getHardwareTempAlarmMin(), 0);
        assertEquals(Device.AccelerometerMode.ACCELEROMETER_MODE_ACTIVITY_ONLY, device.getAccelerometerMode());
        assertEquals(9.0, device.getAccelerometerThreshold(), 0);
    }

    @Test
    public void notificationsSwitchOffAndOn() throws Exception {
        Sensor sensor = new Sensor("C0:00:00:00:00:08", "00AB1842", "3.0.2");
        Device device = link(sensor, "00AB1842");
        idleUntil(device::isInitialized);
        NotifyController notify = device.getNotifyController();
        String errorState = "5030c190-3e9d-11e6-ac61-9e71128cae77";
        List<String> done = new ArrayList<>();

        // The push happens inside the success callback, so it reaches the sensor only after
        // notifications are off.
        notify.setErrorStateNotify(false, new Callback() {
            @Override
            public void onSuccess() {
                done.add("off");
                sensor.errorCode = 3;
                sensor.push(errorState);
            }
        });
        idleUntil(() -> done.size() == 1);
        quiet();
        // With notifications off, the pushed error code 3 never reaches the device.
        assertEquals(0, device.getErrorCode());

        notify.setErrorStateNotify(true, new Callback() {
            @Override
            public void onSuccess() {
                done.add("on");
                // The sensor's error code is still 3 from the first push, so this push delivers
                // it.
                sensor.push(errorState);
            }
        });
        idleUntil(() -> device.getErrorCode() == 3);
        assertTrue(sensor.writes.containsAll(List.of("5030c190/2902:0000", "5030c190/2902:0200")));
    }

    @Test
    public void bluetoothOffClearsTheQueueAndOnReconnects() throws Exception {
        Sensor sensor = new Sensor("C0:00:00:00:00:09", "00AB1942", "3.0.2");
        for (int i = 35; i > 0; i--) {
            sensor.logEnvironment(sensor.clock() - i * 600_000, 50, 20);
        }
        Device device = link(sensor, "00AB1942");
        // Waiting for 30 records stops partway through the 35 stored, so Bluetooth goes off in the
        // middle of the history read.
        idleUntil(() -> device.getContainer().getEnvironmentalData().size() == 30); // first of two parts
        List<Throwable> failures = new ArrayList<>();
        // The write is queued behind the history reads and has not run when Bluetooth goes off.
        device.getWriteController().writeEnvironmentalMeasurementInterval(900, new Callback() {
            @Override
            public void onFailure(Throwable error) {
                failures.add(error);
            }
        });

        Sensor.bluetooth(false); // while the history is read and the write waits
        quiet();
        // Clearing the queue fails the waiting write with NotConnected as its cause, and the
        // device keeps its old interval of 600.
        assertTrue(failures.get(0).getCause() instanceof DeviceWriteException.NotConnected);
        assertEquals(600, device.getMeasurementInterval());
        assertEquals(Device.BLEState.BLE_STATE_DISCONNECTED, device.getBLEState());
        assertTrue(broadcasts("com.ralrovo.device.disconnected") > 0);

        Sensor.bluetooth(true);
        // Turning Bluetooth back on reconnects through auto-connect, and the wait lasts until the
        // sensor's first stored count is zero.
        idleUntil(() -> device.isInitialized() && sensor.stored()[0] == 0); // the history read again
        assertTrue(sensor.isConnected());
    }

    @Test
    public void realtimeModeAsksForReadingsUntilStopped() throws Exception {
        Sensor sensor = new Sensor("C0:00:00:00:00:0A", "00AB1A42", "3.0.2");
        Device device = link(sensor, "00AB1A42");
        idleUntil(device::isInitialized);
        quiet();
        List<DataPoint.EnvironmentalDataPoint> readings = device.getContainer().getEnvironmentalData();

        // Each reading is requested by a write to the sensor. The first comes right after start,
        // and advancing looper time by 10 seconds brings the next.
        sdk.getRealtimeMode().start(device, 10);
        idleUntil(() -> readings.size() == 1);
        quiet();
        sensor.temperature = 19.0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntil(() -> readings.size() == 2);
        quiet();
        sdk.getRealtimeMode().stop();
        // After stop, 30 seconds of looper time bring no further request, so both the readings and
        // the request writes stay at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        quiet();

        assertEquals(2, readings.size());
        assertEquals(19.0, readings.get(1).getTemperature(), 0);
        assertEquals(2, Collections.frequency(sensor.writes, "5030b0ba:00"));
    }

    @Test
    public void upgradeStopsAtItsGate() throws Exception {
        Sensor sensor = new Sensor("C0:00:00:00:00:0B", "00AB1B42", "3.0.1");
        Device device = link(sensor, "00AB1B42");
        idleUntil(device::isInitialized);
        ClientCallback client = new ClientCallback();

        // Both flag values are tried to show that the gate holds whether or not over-the-air
        // updates are enabled.
        for (boolean flag : new boolean[]{false, true}) { // Config's default, then set in this test only
            sdk.getConfig().setEnableOverTheAirUpdate(flag);
            assertEquals(Device.DeviceUpgradeStateEnum.DEVICE_UPGRADE_STATE_NONE, device.isUpgradeAvailable());
            try {
                device.beginSensorUpgrade(client);
                fail();
            } catch (DeviceNotReadyForUpgradeException e) {
                // With no upgrade available, beginSensorUpgrade throws instead of starting, and
                // the device stays in default connection mode and connected.
                assertEquals("Upgrade not available for this sensor", e.getMessage());
            }
        }
        assertFalse(sdk.getCloud().getUser().getEligibleForUpgrade());
        assertEquals(Device.ConnectionMode.CONNECTION_MODE_DEFAULT, device.getConnectionMode());
        assertEquals(Device.BLEState.BLE_STATE_CONNECTED, device.getBLEState());
    }
}
