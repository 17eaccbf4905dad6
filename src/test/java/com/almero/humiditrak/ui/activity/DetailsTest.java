/*
 * Tests the instrument details screen, reached from the list through the gear on the history
 * screen. The list's activity controller and the last history screen are kept in fields, so later
 * steps can restart the list and check that the history screen closed. The tests cover editing the
 * name, the type, a type-specific date and the avatar and then seeing them in the fake cloud. They
 * also cover alert rows that open only with a linked sensor, restoring each type's recommended
 * limits to the sensor and the metadata, and deleting the instrument.
 */
package com.almero.humiditrak.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.almero.humiditrak.ScreenTestSupport;
import com.ralrovo.app.R;

import ralrovo.Container;
import ralrovo.Device;
import ralrovo.SystemManager;

/** An instrument's details screen, opened with the gear of its history screen. */
public class DetailsTest extends ScreenTestSupport {

    /**
     * Built once, from the activity that sign-in started, and reused so that later details() and
     * back() calls drive the same list.
     */
    private ActivityController<MyInstrumentActivity> list;
    /**
     * The history screen last opened by details(); the delete test waits for it to finish.
     */
    private DetailActivity detail;

    @Test
    public void nameTypeDatesAndAvatarAreSavedToTheInstrumentAndReachTheCloud() throws Exception {
        signIn();
        Container container = instrument("Humidor", "Cigars", false);
        String id = container.getIdentifier();
        DetailsActivity details = details(container);
        settle();
        String avatar = cloud.container(id).get("avatarLink").getAsString();

        type(details, R.id.et_sensor_name, "Cabinet");
        // Focus is moved off the name field and settled before the type wheel is used.
        details.findViewById(R.id.et_sensor_name).requestFocus();
        details.findViewById(R.id.value2).requestFocus();
        settle();
        // Item 1 of the type wheel is Firearm, which brings its own titles for rows 4 and 5.
        wheel(details, R.id.value1, 1);
        assertEquals(Arrays.asList("Firearm", "Serial Number", "Last Cleaned"), Arrays.asList(text(details, R.id.value1),
                text(details, R.id.title4), text(details, R.id.title5)));
        details.findViewById(R.id.value5).requestFocus();
        settle();
        // The month is zero-based here: 2024, 2, 15 is stored as 15/3/2024 below.
        pickDate(details, R.id.value5, 2024, 2, 15);
        settle();
        pickAvatar(details, 2);

        // Both the new avatar link and the type-specific METADATA4 field must reach the cloud
        // before the stored metadata is read.
        await(() -> !cloud.container(id).get("avatarLink").getAsString().equals(avatar)
                && cloud.container(id).get("contents").getAsString().contains("METADATA4"));
        JSONObject metadata = metadata(id);
        // The date is stored under a key made of METADATA4 followed by the type name.
        assertEquals(Arrays.asList("Cabinet", "Firearm", "15/3/2024"), Arrays.asList(cloud.container(id).get("name").getAsString(),
                metadata.getString("TYPE"), metadata.getString("METADATA4Firearm")));
    }

    @Test
    public void alertScreensOpenOnlyWhenASensorIsLinked() throws Exception {
        signIn();
        Container linked = instrument("Humidor", "Cigars", true);
        Container unlinked = instrument("Humidor 2", null, false);
        // Rows and screens are paired by index: tapping rows[i] on a linked instrument starts
        // screens[i].
        int[] rows = {R.id.rl_set_temperature, R.id.rl_set_humidity, R.id.rl_set_low_battery_level, R.id.rl_impact_alert_settings};
        Class<?>[] screens = {SetTemperatureAlertActivity.class, SetHumidityAlertActivity.class,
                SetLowBatteryAlertLevelActivity.class, ImpactAlertSettingsActivity.class};

        DetailsActivity details = details(linked);
        for (int i = 0; i < rows.length; i++) {
            tap(details, rows[i]);
            // getNextStartedActivity also takes the intent off the queue, so each pass sees only
            // the activity its own tap started.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // Returns to the list so the next details() call can tap the second instrument's row.
        back();
        details = details(unlinked);
        // Set up without a type (the add screen left with Back): its layout's date field takes a tap.
        details.findViewById(R.id.value4).requestFocus();
        tap(details, R.id.value4);
        for (int row : rows) {
            tap(details, row);
            assertEquals(app.getString(R.string.device_not_link), toast());
            // Without a linked sensor, each row only shows the device_not_link toast and starts
            // nothing.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    /**
     * Each type's recommended limits (humidity high/low %, temperature high/low °C) as restored:
     * the v3 sensor takes the threshold and the mode, and the SDK keeps the limits it is sent in
     * its device record.
     */
    @Test
    public void restoreDefaultsWritesTheTypesLimitsThresholdAndModeToTheSensorAndStoresThem() throws Exception {
        signIn();
        Container container = instrument("Humidor", "Cigars", true);
        // For example, type 2 gives limits of 70/48 % and 26.66/4.44 °C; the device keeps 27 and
        // 4, and the metadata keeps 0.70, 0.48, 26.66 and 4.44.
        double[][] limits = {{72, 64, 21, 18}, {60, 40, 30, 2}, {70, 48, 26.66, 4.44}, {75, 55, 19, 7}, {60, 40, 25.56, 12.78},
                {60, 40, 30, 4}};
        DetailsActivity details = details(container);

        for (int type = 0; type < limits.length; type++) {
            wheel(details, R.id.value1, type);
            // The writes are cleared for each type, so the await counts only the two writes of
            // this restore.
            sensor.writes.clear();
            tap(details, R.id.rl_restore_recommended_defaults);
            shown(details, R.id.btn_confirm).performClick();
            await(() -> sensor.writes.size() == 2 && container.getMetadata().has("GFM"));

            double[] want = limits[type];
            Device device = sensorDevice();
            // The two writes are the same for every type.
            assertEquals(Arrays.asList("5030bdd0:9000", "5030bcfe:00"), sensor.writes);
            // The device's temperature limits are whole numbers, so the expected values are
            // rounded, for example 26.66 to 27.
            assertEquals(Arrays.asList(want[0], want[1], (double) Math.round(want[2]), (double) Math.round(want[3])),
                    Arrays.asList(device.getHardwareHumidAlarmMax(), device.getHardwareHumidAlarmMin(),
                            device.getHardwareTempAlarmMax(), device.getHardwareTempAlarmMin()));
            JSONObject metadata = container.getMetadata();
            // Humidity is kept as a fraction, so 72% is stored as 0.72; BTV, GFV and GFM are 15, 9
            // and 0 for every type.
            assertEquals(Arrays.asList(want[0] / 100, want[1] / 100, want[2], want[3], 15, 9, 0),
                    Arrays.asList(round(metadata.getDouble("HHMD")), round(metadata.getDouble("LHMD")),
                            round(metadata.getDouble("HTEMP")), round(metadata.getDouble("LTEMP")),
                            metadata.getInt("BTV"), metadata.getInt("GFV"), metadata.getInt("GFM")));
            // Settled so this type's changes reach the cloud before the wheel is turned again.
            settle();
        }
        // The test ends once the last type's low limit of 4 has reached the cloud.
        await(() -> metadata(container.getIdentifier()).optDouble("LTEMP") == 4);
    }

    @Test
    public void deleteRemovesTheInstrumentInTheCloudAndHereAndReturnsToTheList() throws Exception {
        signIn();
        Container container = instrument("Humidor", "Cigars", false);
        String id = container.getIdentifier();
        DetailsActivity details = details(container);
        // The avatar picker, closed by a tap beside it.
        tap(details, R.id.ctm_cirle_image_view_avatar);
        shown(details, R.id.ll_container).performClick();

        tap(details, R.id.rl_delete);
        assertEquals(app.getString(R.string.delete_notice), ((TextView) shown(details, R.id.tv_notice)).getText().toString());
        shown(details, R.id.btn_confirm).performClick();

        // The history screen under the details must finish as well, and the cloud record must be
        // gone.
        await(() -> detail.isFinishing() && cloud.container(id) == null);
        assertTrue(details.isFinishing());
        assertTrue(SystemManager.shared().getContainerManager().getContainers().isEmpty());
        back();
        assertEquals(1, ((ListView) list.get().findViewById(R.id.lv_instrument_list)).getCount());
    }

    /** The instrument's details: its row in the list, its history screen, then the gear. */
    private DetailsActivity details(Container instrument) {
        // The list is created lazily from the intent that sign-in started, once per test.
        if (list == null) {
            list = Robolectric.buildActivity(MyInstrumentActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        }
        tapRow(list.get(), instrument);
        // The list is paused and stopped as it would be under the history screen; back() restarts
        // it.
        list.pause().stop();
        detail = next(DetailActivity.class);
        // The intro overlay of the first visit, once drawn, is tapped away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shown(detail, R.id.rl_container).performClick();
        // The gear on the history toolbar opens the details screen.
        tap(detail, R.id.iv_toolbar_right);
        return next(DetailsActivity.class);
    }

    /** Back on the list, as when the screens above it have closed. */
    private void back() {
        list.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the field, turns the wheel that pops up to the item and taps Done; the change reaches the cloud. */
    private void wheel(DetailsActivity details, int field, int item) {
        tap(details, field);
        pick(item);
        settle();
    }

    private JSONObject metadata(String id) {
        try {
            // The app's own metadata is nested in the container contents under its package name.
            return new JSONObject(cloud.container(id).get("contents").getAsString()).getJSONObject(app.getPackageName());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(DetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private static double round(double value) {
        // Rounds to two decimals so that stored doubles compare equal to the table's values: for
        // example, 26.6600001 becomes 2666, then 26.66.
        return Math.round(value * 100) / 100.0;
    }
}
