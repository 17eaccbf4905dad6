/*
 * Exercises the instrument history screen under native graphics. Readings and impacts are stored
 * for instruments, and the screen is opened from the list. The chart data is read from LineView's
 * private field to check per-hour averages, unit conversion, the period tabs and the loading of
 * older data when the chart is dragged past its left edge. An instrument with no data shows NA and
 * a hidden bottom area until a relayed reading arrives, and impacts are listed grouped by day,
 * newest first. Helpers open the screen, click tabs and wait, draw frames so the chart scrolls,
 * and build times aligned to local hours.
 */
package com.almero.humiditrak.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.almero.humiditrak.ScreenTestSupport;
import com.almero.humiditrak.ui.custom.linechart.ChartData;
import com.almero.humiditrak.ui.custom.linechart.LineView;
import com.almero.humiditrak.utils.DateFormat;
import com.ralrovo.app.R;

import ralrovo.Container;

/** One instrument's history charts and impact list, opened from its row in the list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest extends ScreenTestSupport {

    @Test
    public void historyByKindAndPeriodInTheUnitSetWithOlderDataAtTheLeftEdge() throws Exception {
        signIn();
        Container humidor = instrument("Humidor", "Cigars", false);
        Container empty = instrument("Empty", "Wine", false);
        Date hour = hoursAgo(1);
        // Two readings in the same hour, 40% and 50%, average to the 45 checked in that hour's
        // column.
        reading(humidor, new Date(hour.getTime() + 5 * 60_000), 40f, 20f);
        reading(humidor, new Date(hour.getTime() + 40 * 60_000), 50f, 22f);
        reading(humidor, hoursAgo(3), 60f, 19f);
        // Thirty hours back lies outside the 24 columns of the hourly view.
        reading(humidor, hoursAgo(30), 55f, 21f);
        MyInstrumentActivity list = next(MyInstrumentActivity.class);
        // The units switch is tapped on the list; the temperatures below are expected in °F.
        tap(list, R.id.ctm_sb_units);
        settle();
        DetailActivity detail = detail(list, humidor);

        assertEquals("Humidor", text(detail.tv_toolbar_title));
        // The column is found by its hour label, so the check does not depend on how many columns
        // come before it.
        int column = chart(detail).getLabelTexts().indexOf(new SimpleDateFormat(DateFormat.hourDayPattern).format(hour));
        assertEquals(45f, value(detail, column), 0.01f);
        // The buttons show the newest reading: 50% and 22 °C, which is 71.6 °F shown as 72.
        assertEquals(Arrays.asList("50%", "72\u2109", "50%"), Arrays.asList(text(detail.bsbtn_humidity),
                text(detail.bsbtn_temperature), text(detail.tv_average_value)));
        draw(detail);
        View chartView = detail.ctm_line_view_data;
        // After drawing, the container is scrolled fully to the right, so the newest hours are
        // visible and older ones lie off to the left.
        assertEquals(chartView.getWidth() - detail.hsv_line_view_container.getWidth(), detail.hsv_line_view_container.getScrollX());

        // Each of the 24 hourly columns is width/24 wide; an ACTION_UP at the column's centre
        // selects it and sets the average, high and low to 45, 50 and 40.
        int cell = chartView.getWidth() / 24;
        chartView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cell * column + cell / 2f, 10, 0));
        assertEquals(Arrays.asList("45%", "50%", "40%"), Arrays.asList(text(detail.tv_average_value),
                text(detail.tv_high_value), text(detail.tv_low_value)));

        // The wait ends once the column value differs from the humidity average, which means the
        // temperature set has loaded.
        select(detail.bsbtn_temperature, () -> value(detail, column) != 45f);
        // The hour's temperatures of 20 and 22 average to 21 °C, which is 69.8 °F.
        assertEquals(69.8f, value(detail, column), 0.01f);
        assertEquals(Arrays.asList(false, true), Arrays.asList(detail.bsbtn_humidity.isSelected(), detail.bsbtn_temperature.isSelected()));
        // Each period is recognised by its label count: 7 for daily, 12 for monthly and 24 for
        // hourly.
        select(detail.findViewById(R.id.rd_daily), () -> chart(detail).getLabels().size() == 7);
        select(detail.findViewById(R.id.rd_monthly), () -> chart(detail).getLabels().size() == 12);
        select(detail.findViewById(R.id.rd_hourly), () -> chart(detail).getLabels().size() == 24);
        // Redrawn after the switch back to hourly, so the scroll position is at the right edge
        // again before the drag.
        draw(detail);
        dragRight(detail.hsv_line_view_container);
        // Dragging past the left edge loads the earlier hours, doubling the hourly labels to 48.
        await(() -> chart(detail).getLabels().size() == 48);

        detail.finish();
        // The empty instrument opens with no chart, so detail() ends its wait on gl_bottom being
        // GONE.
        DetailActivity none = detail(list, empty);
        assertEquals(Arrays.asList("NA", View.GONE), Arrays.asList(text(none.bsbtn_humidity), none.gl_bottom.getVisibility()));
        // Storing the reading alone is not expected to refresh the screen; the broadcast below,
        // which carries the container id, is what the test waits on.
        reading(empty, hoursAgo(0), 48f, 20f);
        // MonitorService relays each reading it stores.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("CONTAINER_ENV_READ_ACTION")
                .putExtra("com.ralrovo.container", empty.getIdentifier()));
        await(() -> none.gl_bottom.getVisibility() == View.VISIBLE);
        assertEquals("48%", text(none.bsbtn_humidity));
    }

    @Test
    public void impactsAreListedByDayNewestFirstWithTheNewestOnTheButton() throws Exception {
        signIn();
        Container humidor = instrument("Humidor", "Cigars", false);
        // Two days ago at 10 o'clock; unlike hoursAgo, the minutes and seconds are left as they
        // are now.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -2);
        day.set(Calendar.HOUR_OF_DAY, 10);
        Date earlier = day.getTime();
        // One hour after earlier, on the same day, so only the first of the two listed gets a day
        // header.
        Date later = new Date(earlier.getTime() + 3_600_000);
        Date newest = hoursAgo(1);
        // The impacts are stored out of order, so the newest-first order of the list must come
        // from sorting.
        impact(humidor, earlier, 2f);
        impact(humidor, newest, 3.5f);
        impact(humidor, later, 5.25f);
        DetailActivity detail = detail(next(MyInstrumentActivity.class), humidor);

        ListAdapter rows = detail.lv_impact_list.getAdapter();
        // The wait expects four rows for three impacts; row 0 is not checked, and rows 1 to 3 are
        // compared below.
        select(detail.bsbtn_impact, () -> rows.getCount() == 4);

        // The button shows the newest impact as 3.5g, while the rows use two decimals, as in
        // 3.50g.
        assertEquals("3.5g", text(detail.bsbtn_impact));
        assertEquals(Arrays.asList(
                Arrays.asList(day(newest), time(newest), "3.50g"),
                Arrays.asList(day(later), time(later), "5.25g"),
                Arrays.asList("", time(earlier), "2.00g")),
                Arrays.asList(row(rows, 1), row(rows, 2), row(rows, 3)));
    }

    /** Opens the history screen from the instrument's row in the list. */
    private DetailActivity detail(MyInstrumentActivity list, Container instrument) {
        tapRow(list, instrument);
        DetailActivity detail = next(DetailActivity.class);
        // An instrument with data gets a chart, and one without data hides gl_bottom, so either
        // ends the wait.
        await(() -> chart(detail) != null || detail.gl_bottom.getVisibility() == View.GONE);
        return detail;
    }

    /** Taps a tab (one of the three buttons, or a period) and waits for what it loads. */
    private static void select(View tab, BooleanSupplier loaded) {
        // Tab buttons may hold their clickable area in a buttonClickArea child; views without one,
        // such as the period choices, are clicked directly.
        View area = tab.findViewById(R.id.buttonClickArea);
        (area != null ? area : tab).performClick();
        await(loaded);
    }

    /** A frame drawn, a second later the next: the chart scrolls as it draws. */
    private static void draw(DetailActivity detail) {
        View root = detail.getWindow().getDecorView();
        for (int i = 0; i < 2; i++) {
            // Drawing into an off-screen bitmap the size of the decor view runs the real draw pass
            // under native graphics.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** A finger dragged from left to right, past the chart's left edge. */
    private static void dragRight(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 50, 0));
        // Moves in 100-pixel steps from x 110 to 2910, with event times of x/10 ms (11 to 291),
        // then lifts at 3000 after 300 ms.
        for (int x = 110; x < 3000; x += 100) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + x / 10, MotionEvent.ACTION_MOVE, x, 50, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, 3000, 50, 0));
        // Runs whatever the drag posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ChartData chart(DetailActivity detail) {
        try {
            // chartData is private in LineView, so it is read by reflection; a renamed field
            // surfaces here as an IllegalStateException.
            Field data = LineView.class.getDeclaredField("chartData");
            data.setAccessible(true);
            return (ChartData) data.get(detail.ctm_line_view_data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static float value(DetailActivity detail, int column) {
        // Reads the entry at the column in the first data set; if no chart has loaded yet, chart()
        // returns null and this call throws a NullPointerException.
        return chart(detail).getDataSets().get(0).getEntries().get(column).getValue();
    }

    private static String text(View view) {
        // Accepts either a TextView or a composite button, whose value lives in its buttonValue
        // child.
        TextView text = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(R.id.buttonValue);
        return text.getText().toString();
    }

    /** A row of the impact list: the day header it opens ("" for none), its time and magnitude. */
    private static List<String> row(ListAdapter rows, int position) {
        View row = rows.getView(position, null, null);
        // A row opens a new day only when its header view is visible.
        boolean header = row.findViewById(R.id.impact_row_header).getVisibility() == View.VISIBLE;
        return Arrays.asList(header ? text(row.findViewById(R.id.impact_date)) : "",
                text(row.findViewById(R.id.tv_impact_time)), text(row.findViewById(R.id.tv_impact_g_value)));
    }

    private static String day(Date date) {
        return new SimpleDateFormat(DateFormat.longDatePattern).format(date);
    }

    private static String time(Date date) {
        // timeFormatString is applied with String.format, so it takes the Date as its argument.
        return String.format(DateFormat.timeFormatString, date);
    }

    /** The start of the local hour so many hours ago. */
    private static Date hoursAgo(int hours) {
        // For example, at 14:37 hoursAgo(1) gives 13:00:00.000 today and hoursAgo(0) gives
        // 14:00:00.000.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, -hours);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
