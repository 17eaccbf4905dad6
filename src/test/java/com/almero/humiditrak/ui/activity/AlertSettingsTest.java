/*
 * Drives the alert and settings screens with taps and picker choices. It then checks where each
 * choice lands: the container's local metadata, the cloud copy of it, and, for impact settings,
 * the writes the sensor received. Setup signs in, gives the sensor one environment reading, links
 * a container and opens SettingsActivity, and each test walks to a sub-screen with tap and next.
 * The helper stored polls until both metadata copies match, alertFor feeds a reading through the
 * alert code and returns the notification it produced, and confirm presses the button of the
 * latest popup.
 */
package com.almero.humiditrak.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.skyscreamer.jsonassert.JSONAssert;
import org.skyscreamer.jsonassert.JSONCompareMode;

import com.almero.humiditrak.ScreenTestSupport;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.model.EnvironmentRecord;
import com.almero.humiditrak.model.ImpactRecord;
import com.almero.humiditrak.utils.CalendarUtil;
import com.almero.humiditrak.utils.DatabaseUtil;
import com.almero.humiditrak.utils.DateFormat;
import com.almero.humiditrak.utils.NotificationHelper;
import com.ralrovo.app.R;

import ralrovo.Callback;
import ralrovo.Container;
import ralrovo.Device;
import ralrovo.SystemManager;
import ralrovo.TestSdk;
import standin.sensor.Sensor;

/**
 * The alert and settings screens of one instrument, for a signed-in user whose container is linked
 * to the stand-in sensor. SettingsActivity is opened by its intent (nothing opens it) and opens the
 * others.
 */
public class AlertSettingsTest extends ScreenTestSupport {

    /**
     * The linked container made in setup; its metadata is what the screens write and the
     * assertions read.
     */
    private Container container;
    /**
     * Opened afresh in setup, so each test starts on a settings screen for this container; tests
     * that need a redrawn screen open another one.
     */
    private SettingsActivity settings;

    @Before
    public void signedInWithALinkedSensor() {
        // Starts the SDK first, since the login below goes through SystemManager.shared().
        TestSdk.start(app);
        register(EMAIL, PASSWORD);
        // A one-element array lets the anonymous callback set the flag, because a captured local
        // must be effectively final; await then polls it until onSuccess has run.
        boolean[] in = new boolean[1];
        SystemManager.shared().getCloud().login(EMAIL, PASSWORD, new Callback() {
            @Override
            public void onSuccess() {
                in[0] = true;
            }
        });
        await(() -> in[0]);
        // Gives the sensor one environment reading, stamped with the sensor's own clock, before
        // the container is linked to it.
        sensor.logEnvironment(sensor.clock(), sensor.humidity, sensor.temperature);
        container = linkedContainer();
        settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
    }

    /** Waits until the container's metadata holds these values, locally and in the cloud. */
    private void stored(String json) {
        // Both checks must hold in the same poll: the local metadata as a flat object, and the
        // cloud "contents" string, which nests the same keys under the app's package name. LENIENT
        // matching ignores extra keys, so a caller names only the keys it cares about.
        await(() -> matches(json, String.valueOf(container.getMetadata())) && matches(
                "{'" + app.getPackageName() + "':" + json + "}",
                cloud.container(container.getIdentifier()).get("contents").getAsString()));
    }

    /**
     * Turns a JSONAssert comparison into a boolean that await can poll. A mismatch
     * (AssertionError) and text that is not JSON yet (JSONException) both give false instead of
     * failing the test.
     */
    private static boolean matches(String expected, String actual) {
        try {
            JSONAssert.assertEquals(expected, actual, JSONCompareMode.LENIENT);
            return true;
        } catch (AssertionError | JSONException e) {
            return false;
        }
    }

    /** The hour's reading stored as MonitorService stores it; the alert NotificationHelper then sends, or null. */
    private String alertFor(int alertType, float humidity, float temperature) {
        // The current UTC time in the app's date-time pattern; it dates every minimum and maximum
        // of the reading below.
        String now = CalendarUtil.formatDate(CalendarUtil.toUtc(new Date()), DateFormat.dateTimePattern);
        EnvironmentRecord hour = new EnvironmentRecord();
        hour.setContainerId(container.getIdentifier());
        // Keeps the first 13 characters and appends zero minutes and seconds, so the record is
        // dated at the start of the current hour when the pattern begins with date then hour.
        hour.setDate(now.substring(0, 13) + ":00:00");
        hour.setHumidity(humidity);
        // Current, minimum and maximum are all the same value, so the alert sees this humidity
        // whichever of them it reads; temperature below is set the same way.
        hour.setMinHumidity(humidity);
        hour.setMaxHumidity(humidity);
        hour.setTemperature(temperature);
        hour.setMinTemperature(temperature);
        hour.setMaxTemperature(temperature);
        hour.setMinHumidityDate(now);
        hour.setMaxHumidityDate(now);
        hour.setMinTemperatureDate(now);
        hour.setMaxTemperatureDate(now);
        DatabaseUtil.getInstance(app).saveHourly(hour);
        // Waits until the saved hour is visible through the container, so the alert check has data
        // to read.
        await(() -> !container.getEnvironmentalData().isEmpty());
        // Counting first means only a notification sent by this call is returned, not one left by
        // an earlier call in the same test.
        int before = cloud.notifications().size();
        NotificationHelper.checkAndSendAlerts(app, container, alertType);
        // Lets the SDK's queued work finish so that a notification sent to the cloud is recorded
        // before counting again.
        TestSdk.settle();
        // A new notification, if there is one, sits at index before, the first position past the
        // old ones.
        return cloud.notifications().size() == before ? null
                : cloud.notifications().get(before).get("message").getAsString();
    }

    @Test
    public void humidityRangeAveragingAndLimitAreStoredAndUsedByTheAlerts() {
        tap(settings, R.id.rl_set_humidity);
        SetHumidityAlertActivity humidity = next(SetHumidityAlertActivity.class);
        // With nothing set yet, 55% and 21 degrees produce no alert; the same reading alerts at
        // the end, once the maximum is 50%.
        assertEquals(null, alertFor(16, 55, 21));
        tap(humidity, R.id.rl_maximum);
        // Picker position equals the percentage here: 50 gives the 50% maximum, stored as HHMD
        // 0.5.
        pick(50);
        tap(humidity, R.id.rl_average_over_last);
        // Position 2 of the averaging list is stored as 21600 seconds, six hours.
        pick(2);
        tap(humidity, R.id.rl_notification_limit);
        // Position 2 of the limit list is "3 hours" (see the list in
        // theLimitOptionsStopAtTheAveragingWindow), stored as 10800 seconds.
        pick(2);
        stored("{HHMD:0.5,HAVERAGINGWINDOW:21600,HREMINDERTIME:10800}");
        // Switching averaging off stores a window of 0 while the 10800-second limit is kept.
        humidity.findViewById(R.id.ctm_sb_calculate_avg).performClick();
        stored("{HAVERAGINGWINDOW:0,HREMINDERTIME:10800}");

        assertEquals("50%", text(humidity, R.id.tv_maximum_data));
        assertEquals("High humidity (55%) at your Acme Sensor.", alertFor(16, 55, 21));
    }

    @Test
    @Config(qualifiers = "fa")
    public void inALocaleWithOtherDigitsAveragingIsTurnedOffAndOnAgain() {
        tap(settings, R.id.rl_set_humidity);
        View averaging = next(SetHumidityAlertActivity.class).findViewById(R.id.ctm_sb_calculate_avg);
        averaging.performClick();
        stored("{HAVERAGINGWINDOW:0}");
        averaging.performClick();
        stored("{HAVERAGINGWINDOW:3600}");
    }

    @Test
    public void temperatureInFahrenheitIsStoredInCelsiusAndUsedByTheAlerts() {
        // From here on the screens show Fahrenheit, while the metadata keeps Celsius, as the
        // stored HTEMP shows.
        AppSettings.useCelsius = false;
        tap(settings, R.id.rl_set_temperature);
        SetTemperatureAlertActivity temperature = next(SetTemperatureAlertActivity.class);
        CompoundButton averaging = temperature.findViewById(R.id.ctm_sb_calculate_avg);
        // Nothing stored yet: the screen shows what the alerts use, averaging off.
        assertFalse(averaging.isChecked());
        tap(temperature, R.id.rl_maximum);
        // This picker's position 40 maps to 0, so 40 + 68 is 68℉. (68 − 32) × 5 / 9 = 20, stored
        // as HTEMP 20.
        pick(40 + 68);
        // The switch was off, so this click turns averaging on; the store below then shows a
        // 3600-second window and limit.
        averaging.performClick();

        stored("{HTEMP:20,TAVERAGINGWINDOW:3600,TREMINDERTIME:3600}");
        assertEquals("68℉", text(temperature, R.id.tv_maximum_data));
        // 21.25 ℃ is 70.25 ℉, above the 68℉ maximum, and the alert shows it as 70°F.
        assertEquals("High temperature (70°F) at your Acme Sensor.", alertFor(4, 45, 21.25f));
    }

    @Test
    public void aMinimumAtOrAboveTheMaximumIsRefused() {
        tap(settings, R.id.rl_set_humidity);
        SetHumidityAlertActivity humidity = next(SetHumidityAlertActivity.class);
        tap(humidity, R.id.rl_minimum);
        // Position 60 asks for a 60% minimum at or above the current maximum, which the screen
        // refuses with a toast.
        pick(60);
        assertEquals(humidity.getString(R.string.the_minimum_cannot_be_greater), toast());
        tap(settings, R.id.rl_set_temperature);
        SetTemperatureAlertActivity temperature = next(SetTemperatureAlertActivity.class);
        tap(temperature, R.id.rl_maximum);
        // In Celsius, position 40 + 4 is a 4 ℃ maximum, which the screen refuses as below the
        // minimum.
        pick(40 + 4);
        assertEquals(temperature.getString(R.string.maximum_value_cannot_be_less), toast());

        // Both screens still show their earlier values after the refusals.
        assertEquals("40%", text(humidity, R.id.tv_minimum_data));
        assertEquals("30℃", text(temperature, R.id.tv_maximum_data));
        // Neither refused value reached the metadata, which is still null because nothing was ever
        // stored.
        assertEquals(null, container.getMetadata());
    }

    @Test
    public void theLimitOptionsStopAtTheAveragingWindow() {
        tap(settings, R.id.rl_set_humidity);
        SetHumidityAlertActivity humidity = next(SetHumidityAlertActivity.class);
        tap(humidity, R.id.rl_average_over_last);
        // A six-hour averaging window (position 2) caps the limit choices at six hours.
        pick(2);
        tap(humidity, R.id.rl_notification_limit);
        assertEquals(List.of("Immediate", "1 hour", "3 hours", "6 hours"), humidity.limitOptions);
        // With averaging off the cap is gone and nine choices are offered.
        humidity.findViewById(R.id.ctm_sb_calculate_avg).performClick();
        assertEquals(9, humidity.limitOptions.size());
    }

    @Test
    public void lowBatteryLevelIsStoredAndShownInSettings() {
        // Before anything is stored, the tip shows the 15% default.
        assertEquals("Alert below 15%", text(settings, R.id.tv_set_low_battery_level_tips));
        tap(settings, R.id.rl_set_low_battery_level);
        SetLowBatteryAlertLevelActivity battery = next(SetLowBatteryAlertLevelActivity.class);
        tap(battery, R.id.rl_low_battery);
        pick(30);

        stored("{BTV:30}");
        assertEquals("30%", text(battery, R.id.tv_minimum_data));
        // A newly opened settings screen must show the stored 30% in its tip.
        SettingsActivity again = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        assertEquals("Alert below 30%", text(again, R.id.tv_set_low_battery_level_tips));
    }

    @Test
    public void impactAlertSettingsAreWrittenToTheSensorThenStoredAndARefusalPutsTheSwitchBack() {
        tap(settings, R.id.rl_impact_alert_settings);
        ImpactAlertSettingsActivity impact = next(ImpactAlertSettingsActivity.class);
        CompoundButton accelerometer = impact.findViewById(R.id.ctm_sb_impact);
        // Turns the accelerometer on, which the stored GFM 1 below records.
        accelerometer.performClick();
        tap(impact, R.id.rl_minimum);
        // This picker's position 0 is 2 g, so 10 − 2 selects 10 g.
        pick(10 - 2);
        stored("{GFM:1,GFV:10}");
        // Both the switch and the level reached the sensor as writes; containsAll ignores their
        // order and any other writes.
        assertTrue(sensor.writes.containsAll(List.of("5030bcfe:01", "5030bdd0:a000")));

        // 16 g is offered, but the sensor takes less than 16 g.
        tap(impact, R.id.rl_minimum);
        // Position 14 is 16 g, which the write to the sensor refuses.
        pick(16 - 2);
        assertEquals(impact.getString(R.string.device_write_was_unsuccessful), toast());
        // After the refused write the screen still shows the last accepted level.
        assertEquals("10g", text(impact, R.id.tv_minimum_data));
        // Clears earlier toasts so that the next toast check can only be met by the failed switch
        // write below.
        ShadowToast.reset();
        // Turns Bluetooth off and waits until the device leaves the connected state, so the next
        // write to it fails.
        Sensor.bluetooth(false);
        await(() -> container.getDevice().getBLEState() != Device.BLEState.BLE_STATE_CONNECTED);
        // This click tries to turn the accelerometer off. Because the write fails, the switch goes
        // back to checked and its label still offers to disable.
        accelerometer.performClick();
        assertTrue(accelerometer.isChecked());
        assertEquals(impact.getString(R.string.disable_accelerometer), text(impact, R.id.tv_impact));
        assertEquals(impact.getString(R.string.device_write_was_unsuccessful), toast());
        // The metadata still holds the enabled accelerometer and the 10 g level.
        stored("{GFM:1,GFV:10}");
    }

    @Test
    public void impactAlertLevelFromSettingsIsWrittenToTheSensorThenStored() {
        tap(settings, R.id.rl_set_impact_level);
        SetImpactAlertLevelActivity level = next(SetImpactAlertLevelActivity.class);
        tap(level, R.id.rl_minimum);
        // Position 7 − 2 is 7 g on the picker whose position 0 is 2 g.
        pick(7 - 2);

        stored("{GFV:7}");
        assertTrue(sensor.writes.contains("5030bdd0:7000"));
        assertEquals("7g", text(level, R.id.tv_minimum_data));
    }

    @Test
    public void settingsRestoreTheRecommendedDefaultsOnTheSensorAndInTheMetadata() throws JSONException {
        // Starts from values that differ from the defaults, including an enabled accelerometer
        // (GFM 1), so restoring has to change each of them.
        container.setMetadata(new JSONObject("{BTV:25,GFV:12,GFM:1,HHMD:0.65,LHMD:0.35,HTEMP:30,LTEMP:10}"));
        settle();
        // Reopened so the screen reads the metadata just set; it then shows impact alerts enabled.
        settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        assertEquals(settings.getString(R.string.enabled), text(settings, R.id.tv_impact_alert_settings_tips));
        tap(settings, R.id.rl_restore_recommended_defaults);
        // Restoring only happens after the confirm button in the popup is pressed.
        confirm();

        String defaults = "{BTV:15,GFV:9,GFM:0,HTEMP:30,LTEMP:4}";
        // Polls the cloud copy first; the local copy is then checked once, after settle, rather
        // than polled.
        await(() -> matches("{'" + app.getPackageName() + "':" + defaults + "}",
                cloud.container(container.getIdentifier()).get("contents").getAsString()));
        settle();
        // LENIENT lets the metadata hold keys beyond the defaults, which is why the humidity
        // limits are checked one by one below.
        assertTrue(matches(defaults, String.valueOf(container.getMetadata())));
        assertTrue(sensor.writes.containsAll(List.of("5030bdd0:9000", "5030bcfe:00")));
        // Restoring leaves the humidity limits at 0.6 and 0.4. The fallback 0 given to
        // getMetadataDouble would fail these checks if the keys were missing.
        assertEquals(0.6, container.getMetadataDouble("HHMD", 0), 1e-6);
        assertEquals(0.4, container.getMetadataDouble("LHMD", 0), 1e-6);
        SettingsActivity again = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // A fresh settings screen shows impact alerts disabled, matching GFM 0.
        assertEquals(again.getString(R.string.disabled), text(again, R.id.tv_impact_alert_settings_tips));
    }

    @Test
    public void settingsReconnectKeepsALinkedSensorAndDeleteRemovesTheInstrument() {
        tap(settings, R.id.rl_reconnect);
        // Reconnecting an instrument that already has a sensor only shows the linked toast and
        // leaves reconnect mode off.
        assertEquals(settings.getString(R.string.you_are_linked), toast());
        assertFalse(AppSettings.reconnectMode);
        tap(settings, R.id.rl_delete);
        confirm();

        // Waits for the settings screen to finish before checking that the container is gone from
        // the cloud and from the local list.
        await(settings::isFinishing);
        assertEquals(null, cloud.container(container.getIdentifier()));
        assertTrue(SystemManager.shared().getContainerManager().getContainers().isEmpty());
    }

    @Test
    public void impactIncidentsListTheSelectedContainersStoredImpacts() {
        // Saves one impact for this container and one under a different id.
        for (String id : new String[]{container.getIdentifier(), "another"}) {
            ImpactRecord impact = new ImpactRecord();
            impact.setContainerId(id);
            impact.setMagnitude(11.5f);
            // Dated now in UTC with the millisecond pattern used for impacts.
            impact.setDate(CalendarUtil.formatDate(CalendarUtil.toUtc(new Date()), DateFormat.dateTimeMillisPattern));
            DatabaseUtil.getInstance(app).saveImpact(impact);
        }
        ImpactIncidentActivity incidents = open(ImpactIncidentActivity.class, new Intent(app, ImpactIncidentActivity.class));
        ListView list = incidents.findViewById(R.id.lv_impact_incident);

        // The list fills after the screen opens, so the test waits for its adapter to hold two
        // rows.
        await(() -> list.getAdapter().getCount() == 2);
        // The 11.5 magnitude is shown with two decimals, as 11.50g.
        assertEquals("Impact of 11.50g at your humiditrak.",
                text(list.getAdapter().getView(1, null, list), R.id.tv_impact_incident));
    }

    @Test
    public void offlineTheScreensOpenNoPickerAndTheIncidentsScreenStays() {
        impact(container, new Date(), 11.5f);
        // With the network off, each screen below is opened fresh and one of its rows is tapped.
        offline();
        // Each row pairs a screen with the view whose tap opens a picker when online.
        Object[][] rows = {{SetHumidityAlertActivity.class, R.id.rl_minimum}, {SetTemperatureAlertActivity.class, R.id.rl_minimum},
                {SetImpactAlertLevelActivity.class, R.id.rl_minimum}, {SetLowBatteryAlertLevelActivity.class, R.id.rl_low_battery},
                {ImpactAlertSettingsActivity.class, R.id.rl_minimum}, {DetailsActivity.class, R.id.value1}};
        for (Object[] row : rows) {
            // Unchecked casts; each row of the table holds an Activity class followed by a view
            // id.
            tap(open((Class<? extends Activity>) row[0], new Intent(app, (Class<?>) row[0])), (Integer) row[1]);
        }
        ImpactIncidentActivity incidents = open(ImpactIncidentActivity.class, new Intent(app, ImpactIncidentActivity.class));
        settle();

        // None of the taps showed a popup window.
        assertEquals(null, shadowOf(app).getLatestPopupWindow());
        // The incidents screen stays open offline, with the impact saved before going offline.
        assertFalse(incidents.isFinishing());
    }

    /**
     * Presses confirm in the most recently shown popup, so a popup must be showing or
     * getLatestPopupWindow returns null and this throws.
     */
    private void confirm() {
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * Searches the whole window from its decor view.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Throws if the id finds no view or a view that is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
