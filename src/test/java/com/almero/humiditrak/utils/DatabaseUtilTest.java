/*
 * Checks the hourly summaries that the database builds from stored hour rows, each test starting
 * on a freshly opened instance. Rows come in through a helper that stores one reading per hour,
 * with every extreme dated at minute 30 so it can be told from the hour's own date. The tests then
 * compare averages, extremes with their times, row counts and the open-ended range against sums
 * worked out by hand.
 */
package com.almero.humiditrak.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.almero.humiditrak.model.EnvironmentRecord;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilTest {

    private DatabaseUtil db;

    @Before
    public void open() {
        // Clears the static instance so getInstance builds a new one on this test's application
        // rather than reusing the one the previous test opened.
        DatabaseUtil.instance = null;
        db = DatabaseUtil.getInstance(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void close() {
        // Leaves no instance behind for the next test.
        DatabaseUtil.instance = null;
    }

    /** An hour as MonitorService stores it; the extremes are the hour's reading, at minute 30. */
    private void hour(String container, String hour, float humidity, float temperature) {
        EnvironmentRecord record = new EnvironmentRecord();
        record.setContainerId(container);
        record.setSampleCount(1);
        record.setDate(hour + ":00:00");
        record.setHumidity(humidity);
        record.setTemperature(temperature);
        // Minute 30 sets the extremes' times apart from the hour's date, so a summary that took
        // the wrong date would fail.
        String at = hour + ":30:00";
        record.setMinHumidity(humidity);
        record.setMinHumidityDate(at);
        record.setMaxHumidity(humidity);
        record.setMaxHumidityDate(at);
        record.setMinTemperature(temperature);
        record.setMinTemperatureDate(at);
        record.setMaxTemperature(temperature);
        record.setMaxTemperatureDate(at);
        db.saveHourly(record);
    }

    @Test
    public void hourlySummariesAverageTheHoursAndKeepTheExtremesWithTheirTimes() {
        // The 09 and 10 hours are the summary's range, the 10 hour stored twice; the 11 hour lies
        // at the end bound, and the viola rows belong to another container.
        hour("cello", "2026-03-01 09", 40, 20);
        hour("cello", "2026-03-01 10", 56, 23);
        hour("cello", "2026-03-01 10", 48, 17);
        hour("cello", "2026-03-01 11", 90, 35);
        hour("viola", "2026-03-01 10", 10, 0);

        EnvironmentRecord summary = db.summarizeHourly("cello", "2026-03-01 09:00:00", "2026-03-01 11:00:00");
        // 48 = (40 + 56 + 48) / 3 and 20 = (20 + 23 + 17) / 3, so the row at the 11:00 end is left
        // out and the viola row is not counted.
        assertEquals(48, summary.getHumidity(), 1e-4);
        assertEquals(20, summary.getTemperature(), 1e-4);
        assertEquals(40, summary.getLowHumidity(), 0);
        assertEquals("2026-03-01 09:30:00", summary.getLowHumidityDate());
        assertEquals(56, summary.getHighHumidity(), 0);
        assertEquals(17, summary.getLowTemperature(), 0);
        assertEquals("2026-03-01 10:30:00", summary.getHighTemperatureDate());

        // The alerts' summary takes the end hour in, and runs to now without one.
        assertEquals(4, db.summarizeHourlyBetween("cello", "2026-03-01 09:00:00", "2026-03-01 11:00:00").getCount());
        // From 10:00 with no end, three rows count: (56 + 48 + 90) / 3 ≈ 64.67.
        assertEquals((56 + 48 + 90) / 3f, db.summarizeHourlyBetween("cello", "2026-03-01 10:00:00", null).getHumidity(), 1e-4);
        // A range with no rows gives null rather than an empty summary.
        assertNull(db.summarizeHourly("cello", "2026-03-02 00:00:00", "2026-03-03 00:00:00"));
    }

    @Test
    public void extremesAtOrBelowZeroAreKept() {
        // Humidity 0 and temperatures of -4 and -1 must come back as the lows and the high, not be
        // treated as having no value.
        hour("cello", "2026-01-05 06", 0, -4);
        hour("cello", "2026-01-05 07", 30, -1);

        for (EnvironmentRecord summary : new EnvironmentRecord[]{db.summarizeHourly("cello", "2026-01-05 06:00:00", "2026-01-05 08:00:00"),
                db.summarizeHourlyBetween("cello", "2026-01-05 06:00:00", "2026-01-05 08:00:00")}) {
            assertEquals(Arrays.asList(0f, -4f, -1f), Arrays.asList(summary.getLowHumidity(), summary.getLowTemperature(), summary.getHighTemperature()));
        }
    }
}
