package com.almero.humiditrak.ui.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.model.EnvironmentRecord;
import com.almero.humiditrak.model.ImpactRecord;
import com.almero.humiditrak.ui.custom.linechart.ChartData;
import com.almero.humiditrak.ui.custom.linechart.ChartStyle;
import com.almero.humiditrak.ui.custom.linechart.DataSet;
import com.almero.humiditrak.ui.custom.linechart.Entry;
import com.almero.humiditrak.ui.view.ConfigView;
import com.almero.humiditrak.utils.Common;
import com.almero.humiditrak.utils.DatabaseUtil;
import com.almero.humiditrak.utils.DateFormat;
import com.ralrovo.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ralrovo.Container;
import ralrovo.SystemManager;

/**
 * Presenter of one instrument's history screen (DetailActivity). It reads the container's HOURLY
 * rows (MonitorService stores one per reading, dated by its UTC hour), puts each in the column of
 * the local hour, day or month of its reading, and shows humidity or temperature: each column's
 * average on the chart, and the average, high and low, with their dates, of all columns or of the
 * one tapped.
 */
public class DetailPresenter {

    /**
     * These values index FIELDS and PAGE_SIZES, so the order of those arrays must match.
     */
    private static final int HOURLY = 0;
    private static final int DAILY = 1;
    private static final int MONTHLY = 2;
    /** The calendar field one column spans, and how many columns a page holds, per period. */
    private static final int[] FIELDS = {Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.MONTH};
    /**
     * A page is one day of hours, one week of days or one year of months.
     */
    private static final int[] PAGE_SIZES = {24, 7, 12};

    /** Where the chart scrolls once it has drawn a load: nowhere, to the newest or the oldest column. */
    private static final int STAY = 0;
    private static final int NEWEST = 1;
    private static final int OLDEST = 2;

    /**
     * Marks a column with no rows. It is left out of the chart range and shown as N/A, so it must
     * never be a real value.
     */
    private static final float NO_VALUE = -9999f;
    /**
     * 3,600,000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /** One chart column: the local period it covers and the rows dated inside it. */
    private static class Column {
        final Date start;
        final Date end;
        final String title;
        final List<EnvironmentRecord> rows = new ArrayList<>();

        Column(Date start, Date end, String title) {
            this.start = start;
            this.end = end;
            this.title = title;
        }
    }

    private ConfigView view;
    private Context context;

    /**
     * Pages shown. loadOlder raises it by one only when older rows exist, and a period change sets
     * it back to 1.
     */
    private int period = HOURLY;
    private int pages = 1;
    private boolean temperature;
    private boolean impact;
    private int scroll = STAY;
    /** Counts loads, so that only the last one started is shown. */
    private int loads;

    private List<Column> columns;
    private boolean hasReadings;
    private ImpactRecord latestImpact;

    /** MonitorService relays each stored reading and each alerting impact, for any container. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other containers are ignored. The reload keeps the page count and the
            // scroll position.
            if (TextUtils.equals(intent.getStringExtra("com.ralrovo.container"), AppSettings.currentContainerId)) {
                load(pages, STAY);
            }
        }
    };

    public void attach(ConfigView view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void showHourly() {
        showPeriod(HOURLY);
    }

    public void showDaily() {
        showPeriod(DAILY);
    }

    public void showMonthly() {
        showPeriod(MONTHLY);
    }

    public void showHumidity() {
        impact = false;
        temperature = false;
        show();
    }

    public void showTemperature() {
        impact = false;
        temperature = true;
        show();
    }

    /**
     * The view loads the impact list itself; the impact button gets the newest magnitude.
     */
    public void showImpact() {
        impact = true;
        show();
    }

    public void selectEntry(int index) {
        // Taps are ignored until a load has produced columns with readings.
        if (columns == null || !hasReadings || index < 0 || index >= columns.size()) {
            return;
        }
        view.highlightColumn(index);
        // Commas in the column title become spaces in the span text.
        showStats(columns.get(index).rows, columns.get(index).title.replace(',', ' '));
    }

    /**
     * Adds a page of older columns at the left, if any reading is older than those shown.
     */
    public void loadOlder() {
        load(pages + 1, OLDEST);
    }

    /**
     * Called after each draw of the chart: only then does its scroll range include new columns.
     */
    public void refreshIfPending() {
        if (scroll == NEWEST) {
            view.scrollChartToNewest();
        } else if (scroll == OLDEST) {
            view.scrollChartToOldest();
        }
        // Reset so that later draws, such as a tap's highlight, don't scroll again.
        scroll = STAY;
    }

    public void onResume() {
        Container container = findContainer();
        if (container != null) {
            view.setTitle(TextUtils.isEmpty(container.getName()) ? context.getString(R.string.no_name) : container.getName());
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("CONTAINER_ENV_READ_ACTION");
        filter.addAction("CONTAINER_ACC_READ_ACTION");
        // Updates arrive only between onResume and onPause. The load below picks up readings
        // stored while the screen was paused.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        load(pages, NEWEST);
    }

    public void onPause() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public void reloadIfDevice() {
        Container container = findContainer();
        if (container != null && container.getDevice() != null) {
            load(pages, STAY);
        }
    }

    private Container findContainer() {
        return SystemManager.shared().getContainerManager().getContainerById(AppSettings.currentContainerId);
    }

    private void showPeriod(int period) {
        this.period = period;
        // A new period drops any older pages that were added.
        pages = 1;
        load(1, NEWEST);
    }

    /**
     * Reads the rows of the last wantedPages pages off the main thread, with the spinner shown.
     * Asking for more pages than shown adds them only if some reading is older than those shown.
     */
    private void load(final int wantedPages, final int scrollTo) {
        final String id = AppSettings.currentContainerId;
        if (TextUtils.isEmpty(id)) {
            view.showNoData();
            return;
        }
        // Each load takes a number; a result whose number is no longer the latest is dropped
        // unseen, spinner included.
        final int load = ++loads;
        // Copied so that a period switch during the load can't mix column kinds.
        final int period = this.period;
        final int pageSize = PAGE_SIZES[period];
        final boolean older = wantedPages > pages;
        new AsyncTask<Void, Void, List<Column>>() {
            private boolean readings;
            private ImpactRecord latest;

            @Override
            protected void onPreExecute() {
                view.showLoading();
            }

            @Override
            protected List<Column> doInBackground(Void... params) {
                DatabaseUtil db = DatabaseUtil.getInstance(context).open();
                // Oldest first. For example, two daily pages give 14 columns, today last.
                List<Column> result = columns(period, wantedPages * pageSize);
                String start = utcHour(result.get(0).start);
                // older means wantedPages is at least 2, so index pageSize is the first column
                // already shown. With no rows before it there is no page to add, and null leaves
                // the screen as it was.
                if (older && db.listHourly(id, "", utcHour(result.get(pageSize).start)).isEmpty()) {
                    return null;
                }
                // Rows are dated by their UTC hour. In a zone off UTC by half an hour, the newest
                // hour starts before the last column ends, so the query runs an hour past that end.
                Date end = new Date(result.get(result.size() - 1).end.getTime() + HOUR);
                List<EnvironmentRecord> rows = db.listHourly(id, start, utcHour(end));
                for (EnvironmentRecord row : rows) {
                    // A row of one reading is dated to the second by its high and low dates.
                    Date date = parseUtc(row.getHighHumidityDate(), DateFormat.dateTimePattern);
                    // A row whose dates parse neither way fits no column. It still counts toward
                    // readings.
                    if (date == null) {
                        date = parseUtc(row.getDate(), DateFormat.hourPattern);
                    }
                    // Columns are contiguous and half-open, start inclusive and end exclusive, so
                    // a date matches at most one.
                    for (Column column : result) {
                        if (date != null && !date.before(column.start) && date.before(column.end)) {
                            column.rows.add(row);
                            break;
                        }
                    }
                }
                // True also when rows exist only before the window. The chart then shows empty
                // columns rather than the no-data view.
                readings = !rows.isEmpty() || !db.listHourly(id, "", start).isEmpty();
                latest = db.findLatestImpact(id);
                return result;
            }

            @Override
            protected void onPostExecute(List<Column> result) {
                if (load != loads) {
                    return;
                }
                view.hideLoading();
                // No older page: the spinner goes, but pages, columns and scroll stay as they
                // were.
                if (result == null) {
                    return;
                }
                pages = wantedPages;
                columns = result;
                hasReadings = readings;
                latestImpact = latest;
                scroll = scrollTo;
                show();
            }
        }.execute();
    }

    /**
     * The last count columns of the period, the newest holding now, in the local time zone.
     */
    private static List<Column> columns(int period, int count) {
        // Local time zone, so columns follow local hours, days and months.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (period != HOURLY) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        if (period == MONTHLY) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        // Steps back count - 1 periods from the current one. For example, DAILY with count 7 on 10
        // March gives columns 4 to 10 March, the last ending 11 March 00:00.
        calendar.add(FIELDS[period], 1 - count);
        String pattern = period == HOURLY ? DateFormat.hourDayPattern
                : period == DAILY ? DateFormat.weekdayDatePattern : DateFormat.monthYearPattern;
        SimpleDateFormat titles = new SimpleDateFormat(pattern, Locale.getDefault());
        List<Column> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Date start = calendar.getTime();
            calendar.add(FIELDS[period], 1);
            result.add(new Column(start, calendar.getTime(), titles.format(start)));
        }
        return result;
    }

    private void show() {
        if (columns == null) {
            return;
        }
        if (impact) {
            // The impact list is the view's own work; chart state is kept for switching back.
            view.loadImpacts();
        } else if (!hasReadings) {
            view.showNoData();
        } else {
            List<EnvironmentRecord> all = new ArrayList<>();
            List<EnvironmentRecord> newest = new ArrayList<>();
            List<ChartStyle> styles = new ArrayList<>();
            List<Entry> entries = new ArrayList<>();
            // Start inverted, so high < low afterwards only when every column is empty.
            float low = Float.MAX_VALUE;
            float high = -Float.MAX_VALUE;
            for (int i = 0; i < columns.size(); i++) {
                Column column = columns.get(i);
                all.addAll(column.rows);
                ChartStyle style = new ChartStyle();
                style.setTitle(column.title);
                style.setHighlightColor(ContextCompat.getColor(context, R.color.detail_grid_select_blue));
                styles.add(style);
                float value = average(column.rows, temperature);
                Entry entry = new Entry(value, i);
                entry.setLabel(unit(temperature));
                entry.setIconResId(temperature ? R.drawable.stat_temperature : R.drawable.stat_humidity);
                entry.setTextColor(ContextCompat.getColor(context, temperature ? R.color.detail_temperature_text_orange : R.color.blue));
                entries.add(entry);
                if (value != NO_VALUE) {
                    low = Math.min(low, value);
                    high = Math.max(high, value);
                }
            }
            DataSet dataSet = new DataSet(entries);
            dataSet.setColor(ContextCompat.getColor(context, temperature ? R.color.detail_temperature_text_orange : R.color.blue));
            List<DataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);

            view.showHistory();
            view.showChart(new ChartData(styles, dataSets));
            // Room above the highest point for its value box, and below the lowest for its icon.
            if (high < low) {
                // Every column is empty because readings exist only before the window, so a fixed
                // 0 to 100 range is used.
                view.setRange(0, 100);
            } else {
                // For example, low 41.3 and high 58.7 give a range of 31 to 69.
                view.setRange((int) Math.floor(low) - 10, (int) Math.ceil(high) + 10);
            }
            // The buttons show the newest reading; DetailActivity.setSummary takes humidity first.
            for (EnvironmentRecord row : all) {
                // With >=, the later of two rows with equal dates wins. Rows come column by
                // column, oldest first.
                if (newest.isEmpty() || row.getHighHumidityDate().compareTo(newest.get(0).getHighHumidityDate()) >= 0) {
                    newest = Collections.singletonList(row);
                }
            }
            // newest holds at most one row, so both buttons show the same reading; with no rows
            // both read N/A.
            view.setSummary(text(average(newest, false), false), text(average(newest, true), true));
            // The span runs from the oldest column's title to the newest's.
            showStats(all, columns.get(0).title.replace(',', ' ') + " - "
                    + columns.get(columns.size() - 1).title.replace(',', ' '));
        }
        if (latestImpact != null) {
            // Formatted in the default locale, so the decimal separator may be a comma.
            view.showLatestImpact(String.format(Locale.getDefault(), "%1$.1fg", latestImpact.getGForce()));
        }
    }

    /**
     * The average, high and low of the rows, with the span averaged and the times of high and low.
     */
    private void showStats(List<EnvironmentRecord> rows, String span) {
        EnvironmentRecord highRow = null;
        EnvironmentRecord lowRow = null;
        for (EnvironmentRecord row : rows) {
            // A strict comparison keeps the first row on ties, and that row's date is the one
            // shown.
            if (highRow == null || extreme(row, true) > extreme(highRow, true)) {
                highRow = row;
            }
            if (lowRow == null || extreme(row, false) < extreme(lowRow, false)) {
                lowRow = row;
            }
        }
        boolean any = highRow != null;
        String na = context.getString(R.string.na);
        String average = text(average(rows, temperature), temperature);
        // The extremes are stored in °C, so they are converted here. average() converts on its
        // own.
        String high = any ? text(shown(extreme(highRow, true), temperature), temperature) : na;
        String highDate = any ? readingTime(temperature ? highRow.getHighTemperatureDate() : highRow.getHighHumidityDate()) : "";
        String low = any ? text(shown(extreme(lowRow, false), temperature), temperature) : na;
        String lowDate = any ? readingTime(temperature ? lowRow.getLowTemperatureDate() : lowRow.getLowHumidityDate()) : "";
        if (temperature) {
            view.showTemperatureStatsWithAverage(any, average, span, any, high, highDate, any, low, lowDate);
        } else {
            view.showHumidityStatsWithAverage(any, average, span, any, high, highDate, any, low, lowDate);
        }
    }

    /** A row's highest or lowest stored reading of the kind shown. */
    private float extreme(EnvironmentRecord row, boolean high) {
        if (temperature) {
            return high ? row.getHighTemperature() : row.getLowTemperature();
        }
        return high ? row.getHighHumidity() : row.getLowHumidity();
    }

    /** The mean of the rows in the unit shown, or NO_VALUE for no rows. */
    private static float average(List<EnvironmentRecord> rows, boolean temperature) {
        if (rows.isEmpty()) {
            return NO_VALUE;
        }
        float sum = 0f;
        for (EnvironmentRecord row : rows) {
            sum += temperature ? row.getTemperature() : row.getHumidity();
        }
        // Each row weighs the same whatever its count; rows of 40 and 60 give 50.
        return shown(sum / rows.size(), temperature);
    }

    /** Humidity is stored in %, temperature in °C and shown in °F when the app is set so. */
    private static float shown(float value, boolean temperature) {
        // Converting the mean gives the same result as averaging converted values, since the
        // conversion is linear.
        return temperature && !AppSettings.useCelsius ? Common.celsiusToFahrenheit(value) : value;
    }

    private static String unit(boolean temperature) {
        return temperature ? (AppSettings.useCelsius ? "\u2103" : "\u2109") : "%";
    }

    private String text(float value, boolean temperature) {
        // Rounds half up, so 49.5 shows as 50.
        return value == NO_VALUE ? context.getString(R.string.na) : Math.round(value) + unit(temperature);
    }

    private static String utcHour(Date date) {
        // Formatted in UTC to match the stored row dates. Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat(DateFormat.hourPattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(DateFormat.utcZoneId));
        return format.format(date);
    }

    private static Date parseUtc(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(DateFormat.utcZoneId));
        try {
            // Null text and text that doesn't fit the pattern both give null.
            return text == null ? null : format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A stored UTC reading time as local date and time, e.g. 03/01/2026 3:07 PM. */
    private static String readingTime(String utc) {
        Date date = parseUtc(utc, DateFormat.dateTimePattern);
        if (date == null) {
            // Text that doesn't parse, and null, are returned as they are.
            return utc;
        }
        return new SimpleDateFormat(DateFormat.usDatePattern, Locale.getDefault()).format(date)
                + " " + String.format(DateFormat.timeFormatString, date);
    }
}
