/*
 * Checks the natural ordering of ImpactRecord through Collections.reverseOrder: records built with
 * only a date, one of them null, must come out newest first with the null-dated record last.
 */
package com.almero.humiditrak.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ImpactRecordTest {

    private static ImpactRecord impact(String date) {
        ImpactRecord record = new ImpactRecord();
        record.setDate(date);
        return record;
    }

    /** Both impact lists sort in reverse order to show the newest first. */
    @Test
    public void reverseOrderPutsTheNewestImpactFirst() {
        // The dates start out of order and two fall on the same day, so the sort must also compare
        // the time of day; the null date starts second, so its final place is set by the sort.
        List<ImpactRecord> impacts = new ArrayList<>(Arrays.asList(
                impact("2026-03-01 09:15:00.000"), impact(null),
                impact("2026-03-02 08:00:00.000"), impact("2026-03-01 23:59:59.999")));

        // The null date ends up last under the reversed order, so it compares lowest under the
        // record's natural ordering.
        Collections.sort(impacts, Collections.reverseOrder());

        assertEquals("2026-03-02 08:00:00.000", impacts.get(0).getDateTime());
        assertEquals("2026-03-01 23:59:59.999", impacts.get(1).getDateTime());
        assertEquals("2026-03-01 09:15:00.000", impacts.get(2).getDateTime());
        assertEquals(null, impacts.get(3).getDateTime());
    }
}
