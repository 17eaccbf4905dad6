/*
 * Drives the instrument list screen against the sensor and cloud from the base class. One test
 * checks a paired row's readings, colours, tip popup and impact acknowledgement. One checks that
 * pairing links the sensor and writes its settings. One checks that a failed search removes the
 * container it created and offers retry and cancel. One reconnects, from the instrument settings,
 * a sensor unlinked elsewhere. Time is advanced with idle, so timeouts and the delayed screen
 * change after pairing pass without real waiting.
 */
package com.almero.humiditrak.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

import com.almero.humiditrak.ListTestSupport;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.activity.AddNewInstrumentActivity;
import com.almero.humiditrak.ui.activity.DetailActivity;
import com.almero.humiditrak.ui.activity.DetailsActivity;
import com.almero.humiditrak.ui.activity.MyInstrumentActivity;
import com.almero.humiditrak.utils.DatabaseUtil;
import com.ralrovo.app.R;

import com.google.gson.JsonObject;

import ralrovo.Callback;
import ralrovo.Container;
import standin.launcher.Hosts;

public class InstrumentListTest extends ListTestSupport {

    private static final String ERROR_STATE = "5030c190-3e9d-11e6-ac61-9e71128cae77";

    @Test
    public void aRowShowsTheReadingsTheirTipsAndTheNewestImpact() {
        MyInstrumentActivity list = signIn();
        sensor.logEnvironment(sensor.clock(), 72, 21.25);
        Container container = pair(list);
        next(AddNewInstrumentActivity.class);
        sensor.logImpact(sensor.clock(), 8, 8, 8);
        sensor.push(ERROR_STATE);
        idle(Duration.ofSeconds(2));
        ListView rows = list.findViewById(R.id.lv_instrument_list);
        // The instrument's row is the child at position 1, the same position the later item click
        // uses.
        View row = rows.getChildAt(1);

        assertEquals(list.getString(R.string.no_name), text(row, R.id.tv_instrument_name));
        assertEquals("72%", text(row, R.id.tv_humidity));
        // The logged 21.25 is shown as 21, without decimals.
        assertEquals("21\u2103", text(row, R.id.tv_temperature));
        assertEquals(list.getColor(R.color.alert_red), ((TextView) row.findViewById(R.id.tv_humidity)).getCurrentTextColor());
        // Tapping the humidity value opens a popup whose tip is the high-humidity string formatted
        // with 60 and your humiditrak.
        row.findViewById(R.id.tv_humidity).performClick();
        assertEquals(list.getString(R.string.high_humidity_alert, 60L, "your humiditrak"), text(popup().getContentView(), R.id.tv_tips));

        row.findViewById(R.id.iv_impact).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_impact).getVisibility());
        popup().dismiss();
        // Tapping the impact icon and closing its popup leaves the icon shown but sets the newest
        // stored impact's status to 1.
        assertEquals(1, DatabaseUtil.getInstance(app).findLatestImpact(container.getIdentifier()).getStatus());

        rows.performItemClick(row, 1, 0);
        next(DetailActivity.class);
    }

    @Test
    public void pairingLinksTheSensorWritesItsDefaultsAndOpensTheNewInstrument() {
        MyInstrumentActivity list = signIn();
        addSensor(list);
        search();
        Container container = containers().get(0);

        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_connect_succeeded).getVisibility());
        assertEquals(Hosts.SENSOR_SERIAL, container.getDevice().getSerialNumber());
        JsonObject stored = cloud.container(container.getIdentifier());
        assertEquals(Hosts.SENSOR_SERIAL, stored.getAsJsonArray("linkedDevices").get(0).getAsString());
        // Both writes must reach the sensor during pairing, in any order and alongside any others.
        assertTrue(sensor.writes.containsAll(List.of("5030bcfe:00", "5030bdd0:9000")));
        assertEquals(15, container.getMetadataInt("BTV", 0));

        // The switch to the new instrument's screen comes only after a delay, and three idle
        // seconds let it happen and make that instrument current.
        idle(Duration.ofSeconds(3));
        next(AddNewInstrumentActivity.class);
        assertEquals(container.getIdentifier(), AppSettings.currentContainerId);
    }

    @Test
    public void withNoSensorNearTheFailureOffersRetryAndCancelAndNoContainerIsLeft() {
        MyInstrumentActivity list = signIn();
        sensor.inRange = false;
        addSensor(list);
        // A container exists as soon as the search starts, before any sensor has been found.
        String id = containers().get(0).getIdentifier();
        View failed = list.findViewById(R.id.rl_connect_failed);
        // 31 s passes the 30 s selection timeout pinned in DeviceAutoSelectorTest.
        idle(Duration.ofSeconds(31));

        await(() -> failed.getVisibility() == View.VISIBLE);
        // The failed search must remove its container both locally and from the cloud.
        assertTrue(containers().isEmpty());
        assertNull(cloud.container(id));
        tap(list, R.id.tv_retry);
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_connect_wave).getVisibility());
        // Retry starts a search that again creates one container, and the second timeout removes
        // it once more before Cancel returns to the list.
        await(() -> containers().size() == 1);
        idle(Duration.ofSeconds(31));
        await(() -> failed.getVisibility() == View.VISIBLE);
        tap(list, R.id.tv_cancel);
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_instrument_brief_list).getVisibility());
        assertTrue(containers().isEmpty());
    }

    @Test
    public void reconnectFromTheInstrumentSettingsRelinksTheSensor() {
        MyInstrumentActivity list = signIn();
        Container container = pair(list);
        // Drops the screen that pairing started, so the final assertNull sees only what the
        // reconnect starts.
        shadowOf(app).getNextStartedActivity();
        // Another phone takes the sensor off the instrument.
        boolean[] unlinked = new boolean[1];
        container.getLinkingController().unlinkDevice(new Callback() {
            @Override
            public void onSuccess() {
                unlinked[0] = true;
            }
        });
        // The instrument is opened only after the unlink callback has fired.
        await(() -> unlinked[0]);

        ListView rows = list.findViewById(R.id.lv_instrument_list);
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        DetailActivity detail = next(DetailActivity.class);
        tap(detail, R.id.iv_toolbar_right);
        DetailsActivity settings = next(DetailsActivity.class);
        tap(settings, R.id.rl_reconnect);
        // Reconnect must close both the settings and the detail screens.
        assertTrue(settings.isFinishing() && detail.isFinishing());
        tap(settings, R.id.iv_toolbar_back);
        listScreen.pause().resume();
        // After pausing and resuming, the list must show the connecting state for the reconnect.
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_connect_wave).getVisibility());
        search();
        idle(Duration.ofSeconds(3));

        assertEquals(Hosts.SENSOR_SERIAL, container.getDevice().getSerialNumber());
        assertEquals(Hosts.SENSOR_SERIAL, cloud.container(container.getIdentifier()).getAsJsonArray("linkedDevices").get(0).getAsString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_instrument_brief_list).getVisibility());
        // Unlike first pairing, relinking returns to the list without opening any other screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
