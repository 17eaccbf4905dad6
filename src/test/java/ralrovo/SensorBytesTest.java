/*
 * Feeds hand-built byte records through DataUpdater's static parsers and range-checks
 * WriteController's accelerometer threshold. Both run against a version 3 device that setup links
 * locally to a new container. Parsed records land in the container's data lists, which the asserts
 * read back, while the write test collects its failures through one shared callback.
 */
package ralrovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ralrovo.exception.DeviceBLEDataException;
import ralrovo.exception.DeviceWriteException;

/** The byte layouts the sensor jobs rest on, as DataUpdater and WriteController read and write them. */
@RunWith(RobolectricTestRunner.class)
public class SensorBytesTest extends SensorTestSupport {

    private Device device;

    @Before
    public void linkedV3Device() throws Exception {
        // The device is built with null and never connected, so writes that pass their checks
        // cannot be sent.
        device = new Device(null);
        device.setSerialNumber("00AB2042");
        device.setSoftwareRevision("3.0.2");
        addContainer().getLinkingController().linkDeviceLocalOnly(device, null);
    }

    @Test
    public void recordsAreLittleEndianWithSignedValues() {
        // Time 1000 ticks of 1.024 ms, humidity 36.00, temperature -10.00.
        byte[] environment = {(byte) 0xE8, 0x03, 0, 0, 0, 0, 0x10, 0x0E, 0x18, (byte) 0xFC};
        // Errors are returned instead of thrown: null means the record parsed. A 9-byte record
        // yields the size error and adds nothing, which is why the reading below is taken from
        // index 0.
        assertNull(DataUpdater.updateEnvironmentalData(device, environment));
        assertTrue(DataUpdater.updateEnvironmentalData(device, Arrays.copyOf(environment, 9))
                instanceof DeviceBLEDataException.EnvironmentalBufferSizeInvalid);
        DataPoint.EnvironmentalDataPoint reading = device.getContainer().getEnvironmentalData().get(0);
        // 0x03E8 is 1000 ticks, and times 1.024 ms that gives 1024 ms. 0x0E10 is 3600, read as
        // 36.00, and 0xFC18 as a signed short is -1000, read as -10.00.
        assertEquals(1024, reading.getDate().getTime());
        assertEquals(36.0, reading.getHumidity(), 0);
        assertEquals(-10.0, reading.getTemperature(), 0);
        // getTime works the other way: 1024 ms turns back into the same six time bytes.
        assertArrayEquals(Arrays.copyOf(environment, 6), DataUpdater.getTime(1024));

        // Axes in counts of 31.25 mg: 32, -32, 0.
        DataUpdater.updateAccelerometerData(device, new byte[]{(byte) 0xE8, 0x03, 0, 0, 0, 0, 32, 0, (byte) 0xE0, (byte) 0xFF, 0, 0});
        DataPoint.AccelerometerDataPoint impact = device.getContainer().getAccelerometerData().get(0);
        assertEquals(1.0, impact.getX(), 0);
        assertEquals(-1.0, impact.getY(), 0);
        // 32 counts of 31.25 mg is 1.0 g, and 0xFFE0 is -32, giving -1.0 g. The magnitude of (1,
        // -1, 0) is the square root of 2.
        assertEquals(Math.sqrt(2), impact.getMagnitude(), 1e-9);

        // Activity: byte 6 is 1 when active.
        DataUpdater.updateAccelerometerActivityData(device, new byte[]{(byte) 0xE8, 0x03, 0, 0, 0, 0, 1, 0});
        DataUpdater.updateAccelerometerActivityData(device, new byte[]{(byte) 0xE9, 0x03, 0, 0, 0, 0, 2, 0});
        assertTrue(device.getContainer().getActivityData().get(0).getActivity());
        // A 2 in byte 6 reads as inactive.
        assertFalse(device.getContainer().getActivityData().get(1).getActivity());

        // Alarm limits: humidity max, min, temperature max, min; -5.00 °C.
        assertNull(DataUpdater.updateEnvironmentalAlarmLimits(device, new byte[]{0x70, 0x17, (byte) 0xA0, 0x0F, (byte) 0xB8, 0x0B, 0x0C, (byte) 0xFE}));
        // The last pair, 0xFE0C, is -500 as a signed short, which gives -5.00.
        assertEquals(-5.0, device.getHardwareTempAlarmMin(), 0);
    }

    @Test
    public void thresholdMustBeAboveZeroAndBelowStep255() {
        List<Throwable> failures = new ArrayList<>();
        Callback callback = new Callback() {
            @Override
            public void onFailure(Throwable error) {
                failures.add(error);
            }
        };
        // The threshold goes in steps of 0.0625 g. 0 is step 0 and 15.9375 is step 255, and both
        // are rejected, while 0.0625 (step 1) and 15.875 (step 254) are accepted.
        for (float g : new float[]{0f, 15.9375f, 0.0625f, 15.875f}) {
            device.getWriteController().writeAccelerometerThreshold(g, callback);
        }
        // The last two pass the range check and fail only for want of a connection.
        assertTrue(failures.get(0) instanceof DeviceWriteException.DataOutOfRange);
        assertTrue(failures.get(1) instanceof DeviceWriteException.DataOutOfRange);
        assertTrue(failures.get(2).getCause() instanceof DeviceWriteException.NotConnected);
        assertTrue(failures.get(3).getCause() instanceof DeviceWriteException.NotConnected);
    }
}
