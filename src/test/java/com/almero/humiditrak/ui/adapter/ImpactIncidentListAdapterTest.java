/*
 * Pins how the impact list adapter turns UTC-stamped records into rows: newest first, a day header
 * only on the first row of each local day, and a local time on every row. It also checks the
 * summary of the strongest impact handed to its listener. The zone and locale are fixed in setUp
 * and restored in tearDown, so the expected strings hold on any machine.
 */
package com.almero.humiditrak.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.almero.humiditrak.model.ImpactRecord;
import com.ralrovo.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImpactIncidentListAdapterTest {

    /**
     * Captured when the instance is built, before setUp replaces the JVM-wide defaults, so
     * tearDown can put them back for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /** Impact dates are stored in UTC; a row's day header and its time are both local. */
    @Test
    public void impactsAreGroupedByLocalDayNewestFirst() {
        ImpactIncidentListAdapter adapter = new ImpactIncidentListAdapter(RuntimeEnvironment.getApplication());
        final String[] summary = new String[1];
        adapter.setSummaryListener(new ImpactIncidentListAdapter.SummaryListener() {
            @Override
            public void onSummary(String text) {
                summary[0] = text;
            }
        });

        adapter.setItems(new ArrayList<>(Arrays.asList(
                impact("2026-03-01 15:00:00.000", 2.5f),
                impact("2026-03-02 14:00:00.000", 4.25f),
                impact("2026-03-02 02:00:00.000", 3f))));

        // In New York time, five hours behind UTC on these dates, 14:00 UTC becomes 9:00 AM and
        // heads its day. 02:00 UTC falls back to 9:00 PM of the previous day and opens that day.
        // 15:00 UTC becomes 10:00 AM on that same previous day, so its header is hidden. The
        // summary shows the largest force, 4.25, as 4.3g.
        assertEquals("4.3g", summary[0]);
        assertEquals(Arrays.asList("Monday, March 2, 2026", "9:00 AM"), row(adapter, 0));
        assertEquals(Arrays.asList("Sunday, March 1, 2026", "9:00 PM"), row(adapter, 1));
        assertEquals(Arrays.asList("", "10:00 AM"), row(adapter, 2));
    }

    private static ImpactRecord impact(String utc, float g) {
        ImpactRecord record = new ImpactRecord();
        record.setDate(utc);
        record.setGForce(g);
        return record;
    }

    /** The day header the row opens ("" if it opens none) and its time. */
    private static List<String> row(ImpactIncidentListAdapter adapter, int position) {
        // Builds a fresh row with no recycled view. The header text counts only when its container
        // is VISIBLE.
        View row = adapter.getView(position, null, null);
        String header = row.findViewById(R.id.impact_row_header).getVisibility() == View.VISIBLE
                ? ((TextView) row.findViewById(R.id.impact_date)).getText().toString() : "";
        return Arrays.asList(header, ((TextView) row.findViewById(R.id.tv_impact_time)).getText().toString());
    }
}
