package com.almero.humiditrak.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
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

    private Container container;
    private SettingsActivity settings;

    @Before
    public void signedInWithALinkedSensor() throws Exception {
        TestSdk.start(app);
        register(EMAIL, PASSWORD);
        boolean[] in = new boolean[1];
        SystemManager.shared().getCloud().login(EMAIL, PASSWORD, new Callback() {
            @Override
            public void onSuccess() {
                in[0] = true;
            }
        });
        await(() -> in[0]);
        sensor.logEnvironment(sensor.clock(), sensor.humidity, sensor.temperature);
        container = linkedContainer();
        settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
    }

    /** Waits until the container's metadata holds these values, locally and in the cloud. */
    private void stored(String json) {
        await(() -> matches(json, String.valueOf(container.getMetadata())) && matches(
                "{'" + app.getPackageName() + "':" + json + "}",
                cloud.container(container.getIdentifier()).get("contents").getAsString()));
    }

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
        String now = CalendarUtil.formatDate(CalendarUtil.toUtc(new Date()), DateFormat.dateTimePattern);
        EnvironmentRecord hour = new EnvironmentRecord();
        hour.setContainerId(container.getIdentifier());
        hour.setDate(now.substring(0, 13) + ":00:00");
        hour.setHumidity(humidity);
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
        await(() -> !container.getEnvironmentalData().isEmpty());
        int before = cloud.notifications().size();
        NotificationHelper.checkAndSendAlerts(app, container, alertType);
        TestSdk.settle();
        return cloud.notifications().size() == before ? null
                : cloud.notifications().get(before).get("message").getAsString();
    }

    @Test
    public void humidityRangeAveragingAndLimitAreStoredAndUsedByTheAlerts() {
        tap(settings, R.id.rl_set_humidity);
        SetHumidityAlertActivity humidity = next(SetHumidityAlertActivity.class);
        assertEquals(null, alertFor(16, 55, 21));
        tap(humidity, R.id.rl_maximum);
        pick(50);
        tap(humidity, R.id.rl_average_over_last);
        pick(2);
        tap(humidity, R.id.rl_notification_limit);
        pick(2);
        stored("{HHMD:0.5,HAVERAGINGWINDOW:21600,HREMINDERTIME:10800}");
        humidity.findViewById(R.id.ctm_sb_calculate_avg).performClick();
        stored("{HAVERAGINGWINDOW:0,HREMINDERTIME:10800}");

        assertEquals("50%", text(humidity, R.id.tv_maximum_data));
        assertEquals("High humidity (55%) at your Acme Sensor.", alertFor(16, 55, 21));
    }

    @Test
    public void temperatureInFahrenheitIsStoredInCelsiusAndUsedByTheAlerts() {
        AppSettings.useCelsius = false;
        tap(settings, R.id.rl_set_temperature);
        SetTemperatureAlertActivity temperature = next(SetTemperatureAlertActivity.class);
        CompoundButton averaging = temperature.findViewById(R.id.ctm_sb_calculate_avg);
        // Nothing stored yet: the screen shows what the alerts use, averaging off.
        assertFalse(averaging.isChecked());
        tap(temperature, R.id.rl_maximum);
        pick(40 + 68);
        averaging.performClick();

        stored("{HTEMP:20,TAVERAGINGWINDOW:3600,TREMINDERTIME:3600}");
        assertEquals("68℉", text(temperature, R.id.tv_maximum_data));
        assertEquals("High temperature (70°F) at your Acme Sensor.", alertFor(4, 45, 21.25f));
    }

    private void confirm() {
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_confirm).performClick();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
