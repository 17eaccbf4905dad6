/*
 * Pins the rules DeviceAutoSelector applies to advertising sensors, using the base class's sensor
 * and an optional second one. Each select call builds a new selector whose listener stores the
 * outcome in result or timedOut. Assertions read those fields after search or idle has run the
 * looper.
 */
package com.almero.humiditrak.ui.autoselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

import com.almero.humiditrak.ListTestSupport;
import com.ralrovo.app.R;

import standin.launcher.Hosts;
import standin.sensor.Sensor;

/** The choice among advertising sensors, with the SDK scanning as it does once the app has started. */
public class DeviceAutoSelectorTest extends ListTestSupport {

    private SelectionResult result;
    private boolean timedOut;

    /**
     * result is cleared first so the assertions that follow see only this selector's outcome.
     */
    private void select() {
        result = null;
        DeviceAutoSelector selector = new DeviceAutoSelector();
        selector.context = app;
        selector.listener = new SelectorListener() {
            @Override
            public void onStateChanged() {
            }

            @Override
            public void onSelected(SelectionResult selection) {
                result = selection;
            }

            @Override
            public void onTimeout() {
                timedOut = true;
            }
        };
        selector.start();
    }

    /** A second sensor near the phone, advertising every second as the first does. */
    private static Sensor another(int rssi) {
        Sensor other = new Sensor("C0:00:00:00:00:21", "00AB2142", "3.0.2");
        other.rssi = rssi;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                other.advertise();
                main.postDelayed(this, 1000);
            }
        });
        return other;
    }

    @Test
    public void theStrongestSensorIsChosenOnlyByTheMargin() {
        launch();
        Sensor other = another(sensor.rssi - 5);
        select();
        search();
        assertNull(result.error);
        assertEquals(Hosts.SENSOR_SERIAL, result.selected.device.getSerialNumber());

        // Narrowing the gap from 5 to 4 below the main sensor makes the selector pick nothing and
        // report other devices nearby. A lead of 5 is therefore enough and 4 is not.
        other.rssi = sensor.rssi - 4;
        select();
        search();
        assertNull(result.selected);
        assertEquals(app.getString(R.string.unable_to_connect_other_devices_nearby), result.error.getMessage());
    }

    @Test
    public void aSensorMustBeHeardWithinTheTimeoutAndMoreThanOnce() {
        launch();
        sensor.inRange = false;
        select();
        // With nothing heard, there is still no result at 29 s, and the timeout fires at 30 s.
        idle(Duration.ofSeconds(29));
        assertTrue(!timedOut && result == null);
        idle(Duration.ofSeconds(1));
        assertTrue(timedOut);

        sensor.inRange = true;
        select();
        // Heard and then silent for the full 30 s, the sensor is still returned, but with the
        // low-signal error.
        heard();
        sensor.inRange = false;
        idle(Duration.ofSeconds(30));
        assertEquals(Hosts.SENSOR_SERIAL, result.selected.device.getSerialNumber());
        assertEquals(app.getString(R.string.unable_to_connect_signal_low), result.error.getMessage());
    }
}
