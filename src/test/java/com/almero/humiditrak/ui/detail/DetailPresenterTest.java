/*
 * Stores readings, resumes the presenter and switches it to temperature, then to daily and monthly
 * views, reading back through RecordingView what it drew. Background queries run inline because of
 * the executor override, and their results are posted to the main looper. Each step is therefore
 * followed by idle before the recorded chart and stats are asserted. Columns are found by label
 * text rather than by fixed index, because which index holds a given day or month depends on
 * today's date.
 */
package com.almero.humiditrak.ui.detail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.almero.humiditrak.ScreenTestSupport;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.custom.linechart.ChartData;
import com.almero.humiditrak.ui.custom.linechart.Entry;
import com.almero.humiditrak.ui.view.ConfigView;
import com.almero.humiditrak.utils.DatabaseUtil;
import com.almero.humiditrak.utils.DateFormat;
import com.ralrovo.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ralrovo.Container;

/**
 * DetailPresenter's columns over HOURLY rows stored as MonitorService stores them, for an
 * instrument of a signed-in user, in a zone west of UTC so that the local columns differ from the
 * stored UTC hours.
 */
public class DetailPresenterTest extends ScreenTestSupport {

    /**
     * Captured at construction, before setUp replaces the JVM-wide defaults, so tearDown can
     * restore them.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();
    private Container humidor;
    private final RecordingView view = new RecordingView();
    private final DetailPresenter presenter = new DetailPresenter();

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(Locale.US);
        signIn();
        humidor = instrument("Humidor", "Cigars", false);
        // Set before the presenter is attached and resumed, so it shows this instrument.
        AppSettings.currentContainerId = humidor.getIdentifier();
        // From here on, AsyncTask work runs on the calling thread as soon as it is submitted,
        // leaving only posted results for idle to deliver.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DatabaseUtil.getInstance(app).open();
        presenter.attach(view, app);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    public void dailyAndMonthlyColumnsHoldTheReadingsOfTheirLocalDayAndMonth() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // at works on a copy, so yesterday can yield both the 10:00 and the 22:00 times.
        Date morning = at(yesterday, 10);
        // Stored under the next day's UTC hour.
        Date night = at(yesterday, 22);
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.MONTH, -2);
        earlier.set(Calendar.DAY_OF_MONTH, 5);
        // The 5th of two months back lies outside the seven daily columns but inside the twelve
        // monthly ones.
        Date monthsAgo = at(earlier, 12);
        // Only the last value differs between readings, and it is the temperature, as the averages
        // asserted below show.
        reading(humidor, morning, 50f, 20f);
        reading(humidor, night, 50f, 30f);
        reading(humidor, monthsAgo, 50f, 10f);
        resume();

        presenter.showTemperature();
        presenter.showDaily();
        idle();

        List<Entry> days = view.chart.getDataSets().get(0).getEntries();
        assertEquals(7, days.size());
        // Yesterday's column averages 20 and 30 to 25. This holds only if the 22:00 reading counts
        // on its local day despite its next-day UTC hour, and the months-old 10 stays out.
        Entry day = days.get(column(morning, DateFormat.weekdayDatePattern));
        assertEquals(25f, day.getValue(), 0.001f);
        assertEquals(R.drawable.stat_temperature, day.getIconResId());
        // Average 25 over the span of the first to the seventh column title, then the high of 30
        // at the night time, then the low of 20 at the morning time.
        assertArrayEquals(new Object[]{true, "25\u2103", span(0, 6), true, "30\u2103", shown(night), true, "20\u2103", shown(morning)},
                view.temperatureStats);

        presenter.showMonthly();
        idle();

        List<Entry> months = view.chart.getDataSets().get(0).getEntries();
        assertEquals(12, months.size());
        // Over twelve months yesterday's month still averages 25, and the older month holds its
        // single 10.
        assertEquals(25f, months.get(column(morning, DateFormat.monthYearPattern)).getValue(), 0.001f);
        assertEquals(10f, months.get(column(monthsAgo, DateFormat.monthYearPattern)).getValue(), 0.001f);
        // All three readings now count: the average becomes (20 + 30 + 10) / 3 = 20, and the low
        // of 10 is dated at the older reading.
        assertArrayEquals(new Object[]{"20\u2103", "10\u2103", shown(monthsAgo)},
                new Object[]{view.temperatureStats[1], view.temperatureStats[7], view.temperatureStats[8]});
    }

    private void resume() {
        presenter.onResume();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Local time on the given day at the whole hour, built on a clone so the caller's calendar is
     * left unchanged.
     */
    private static Date at(Calendar day, int hour) {
        Calendar calendar = (Calendar) day.clone();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The column titled as the date is, found by its title. */
    private int column(Date date, String pattern) {
        // Formats with the default locale, fixed to US in setUp so the text matches the chart
        // titles. A missing title fails the test instead of returning -1.
        int index = view.chart.getLabelTexts().indexOf(new SimpleDateFormat(pattern).format(date));
        assertTrue(index >= 0);
        return index;
    }

    /**
     * Builds the expected period text from two column titles as from - to, with commas turned into
     * spaces.
     */
    private String span(int from, int to) {
        List<String> titles = view.chart.getLabelTexts();
        return titles.get(from).replace(',', ' ') + " - " + titles.get(to).replace(',', ' ');
    }

    /**
     * The date-and-time text the stats lines are expected to carry.
     */
    private static String shown(Date date) {
        return new SimpleDateFormat("MM/dd/yyyy h:mm a").format(date);
    }

    /** Keeps what the presenter last showed. */
    private static class RecordingView implements ConfigView {
        ChartData chart;
        String[] summary;
        Object[] humidityStats;
        Object[] temperatureStats;

        public void setTitle(String title) {
        }

        public void showChart(ChartData data) {
            chart = data;
        }

        public void setSummary(String humidity, String temperature) {
            summary = new String[]{humidity, temperature};
        }

        /**
         * The nine arguments are stored in call order, so index 1 is the first label and index 7
         * the third, as the monthly assertion reads them.
         */
        public void showHumidityStatsWithAverage(boolean v1, String l1, String d1, boolean v2, String l2, String d2,
                boolean v3, String l3, String d3) {
            humidityStats = new Object[]{v1, l1, d1, v2, l2, d2, v3, l3, d3};
        }

        public void showTemperatureStatsWithAverage(boolean v1, String l1, String d1, boolean v2, String l2, String d2,
                boolean v3, String l3, String d3) {
            temperatureStats = new Object[]{v1, l1, d1, v2, l2, d2, v3, l3, d3};
        }

        public void highlightColumn(int index) {
        }

        public void showNoData() {
        }

        public void showLatestImpact(String message) {
        }

        public void scrollChartToOldest() {
        }

        public void showHistory() {
        }

        public void setRange(int min, int max) {
        }

        public void showHumidityStats(boolean v1, String l1, String d1, boolean v2, String l2, String d2) {
        }

        public void showTemperatureStats(boolean v1, String l1, String d1, boolean v2, String l2, String d2) {
        }

        public void showDialog(String title, String message) {
        }

        public void scrollChartToNewest() {
        }

        public void loadImpacts() {
        }

        public void showMessage(String message) {
        }

        public boolean isConnected() {
            return true;
        }

        public void showLoading() {
        }

        public void showError(int resId) {
        }

        public void hideLoading() {
        }
    }
}
