/*
 * Checks when alerts go out for a paired container whose one reading has been stored. The reading
 * helper signs in, pairs, logs the reading and lets it be processed; metadata writes limits or
 * windows onto the container, and hour adds stored rows a set number of hours before the reading.
 * The alerts helper runs the check for each type given and returns every message the cloud has
 * received so far, so its size accumulates across calls within a test. The tests then work through
 * limit equality, the averaging windows and the reminder interval.
 */
package com.almero.humiditrak.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.junit.Test;

import com.almero.humiditrak.ListTestSupport;
import com.almero.humiditrak.model.EnvironmentRecord;

import ralrovo.Container;

/**
 * The alert decisions, on a paired sensor whose one reading MonitorService has stored: 2 low and
 * 4 high temperature, 8 low and 16 high humidity.
 */
public class NotificationHelperTest extends ListTestSupport {

    private static final String ERROR_STATE = "5030c190-3e9d-11e6-ac61-9e71128cae77";
    /**
     * The container's name as each alert message ends with it.
     */
    private static final String NAME = "your Acme Sensor";

    private Container container;

    /**
     * Each test calls this first; it sets the container that the other helpers read.
     */
    private void reading(double humidity, double temperature) {
        container = pair(signIn());
        sensor.logEnvironment(sensor.clock(), humidity, temperature);
        sensor.push(ERROR_STATE);
        idle(Duration.ofSeconds(2));
    }

    /**
     * Takes key and value pairs in turn, so an odd count fails with an index out of range on the
     * missing value.
     */
    private void metadata(Object... pairs) throws JSONException {
        org.json.JSONObject metadata = container.getMetadata();
        for (int i = 0; i < pairs.length; i += 2) {
            metadata.put((String) pairs[i], pairs[i + 1]);
        }
        container.setMetadata(metadata);
        idle(Duration.ZERO);
    }

    /** Another stored hour, this many hours before the reading's. */
    private void hour(int before, float humidity, float temperature) {
        // Times are taken from the stored reading, not from the clock, so the offsets stay exact;
        // the long literal keeps before × 3,600,000 from overflowing an int.
        Date reading = container.getEnvironmentalData().get(0).getDate();
        String date = CalendarUtil.formatDate(new Date(reading.getTime() - before * 3_600_000L), DateFormat.hourPattern);
        EnvironmentRecord record = new EnvironmentRecord();
        record.setContainerId(container.getIdentifier());
        record.setDate(date);
        record.setHumidity(humidity);
        record.setTemperature(temperature);
        record.setMinHumidityDate(date);
        record.setMaxHumidityDate(date);
        record.setMinTemperatureDate(date);
        record.setMaxTemperatureDate(date);
        DatabaseUtil.getInstance(app).saveHourly(record);
    }

    /** Every alert the cloud has taken so far. */
    private List<String> alerts(int... types) {
        // Types are bit values, so alerts(2, 4, 8, 16) runs every kind, while a call with none
        // only gathers what was already sent.
        for (int type : types) {
            NotificationHelper.checkAndSendAlerts(app, container, type);
        }
        idle(Duration.ZERO);
        return cloud.notifications().stream().map(n -> n.get("message").getAsString()).collect(Collectors.toList());
    }

    @Test
    public void eachLimitAlertsFromItsValueOnInEachDirection() throws JSONException {
        // A reading of 50% and 20°C.
        reading(50, 20);
        // Humidity limits are fractions: 0.51 and 0.49 are 51% and 49%, so both values lie
        // strictly between their limits and nothing alerts.
        metadata("HHMD", 0.51, "LHMD", 0.49, "HTEMP", 20.5, "LTEMP", 19.5);
        assertTrue(alerts(2, 4, 8, 16).isEmpty());

        // High limits equal to the values, 50% and 20°C, already alert, so the limit is inclusive.
        metadata("HHMD", 0.5, "HTEMP", 20);
        // Each alert is a request of its own, so the cloud may take them in any order.
        assertEquals(Set.of("High humidity (50%) at " + NAME + ".", "High temperature (20\u00b0C) at " + NAME + "."),
                Set.copyOf(alerts(2, 4, 8, 16)));
        // The reminders of both kinds are spent.
        DatabaseUtil.getInstance(app).deleteAlerts(container.getIdentifier(), -1);
        // Lows now equal the values and the highs sit above them, adding two low alerts to the two
        // high ones from before: four in all.
        metadata("HHMD", 0.6, "LHMD", 0.5, "HTEMP", 30, "LTEMP", 20);
        List<String> all = alerts(2, 4, 8, 16);
        assertEquals(4, all.size());
        assertTrue(all.containsAll(List.of("Low humidity (50%) at " + NAME + ".", "Low temperature (20\u00b0C) at " + NAME + ".")));
    }

    @Test
    public void theAverageRunsOverTheWindowsHoursAndNoFurther() throws JSONException {
        reading(50, 20);
        // Humidity: 24 hours back by default, the hour 24 hours before the reading's included.
        hour(24, 10, 20);
        // Hour 25 lies outside the 24-hour window: the average is (50 + 10) / 2 = 30, where
        // counting the 0 would give 20.
        hour(25, 0, 20);
        assertEquals(List.of("Low humidity (30%) at " + NAME + "."), alerts(8));

        // Temperature: the reading's hour by default, here one hour more.
        hour(1, 50, 40);
        // Only the reading's 20°C counts by default, so no new alert and the total stays at 1.
        assertEquals(1, alerts(4).size());
        // A 3600-second window takes in the hour before: (20 + 40) / 2 = 30°C, over the high
        // limit.
        metadata("TAVERAGINGWINDOW", 3600);
        assertTrue(alerts(4).contains("High temperature (30\u00b0C) at " + NAME + "."));
    }

    @Test
    public void aKindAlertsAgainOnlyOnceItsReminderTimeIsOver() {
        reading(75, 20);
        // 75% humidity alerts as the reading is processed, before any check is run here.
        assertEquals(List.of("High humidity (75%) at " + NAME + "."), alerts());
        // A second check right away sends nothing new.
        assertEquals(1, alerts(8, 16).size());

        DatabaseUtil db = DatabaseUtil.getInstance(app);
        // A last alert 7 hours back is still inside the reminder time, and 8 hours back is past
        // it, so one more alert goes out.
        db.updateAlertDate(container.getIdentifier(), ago(7), 0);
        assertEquals(1, alerts(16).size());
        db.updateAlertDate(container.getIdentifier(), ago(8), 0);
        assertEquals(2, alerts(16).size());
    }

    /**
     * The time that many hours back, in UTC, as a date-time string like the ones the alert dates
     * are stored as.
     */
    private static String ago(int hours) {
        return CalendarUtil.formatDate(CalendarUtil.toUtc(new Date(System.currentTimeMillis() - hours * 3_600_000L)), DateFormat.dateTimePattern);
    }
}
