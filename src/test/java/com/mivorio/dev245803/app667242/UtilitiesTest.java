/*
 * Pins the date parsing and time formatting that list and episode screens depend on.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The date and clock rules the list and episode screens rest on. */
public class UtilitiesTest {

    @Test
    public void dateParserReadsFeedDatesAndRejectsGarbage() {
        // The three strings below all name this same instant: one in GMT, one at a +0200 offset
        // (06:00 local is 04:00 UTC) and one in ISO form with Z.
        long pubDate = 1055217600000L;
        assertEquals(pubDate, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        assertEquals(pubDate, DateParser.parse("Tue, 10 Jun 2003 06:00:00 +0200").getTime());
        assertEquals(pubDate, DateParser.parse("2003-06-10T04:00:00Z").getTime());
        assertNotNull(DateParser.parse("2003-06-10"));
        assertNotNull(DateParser.parse("2003"));
        // The whole string must match a date form; free text and a valid date with trailing words
        // both give null.
        assertNull(DateParser.parse("next tuesday"));
        assertNull(DateParser.parse("2003-06-10 and more"));
    }

    @Test
    public void timeFormatterShowsHoursOnlyFromOneHour() {
        // formatTime takes milliseconds and drops the remainder, so 999 shows as 0:00. Hours
        // appear only from 3600000, as in 3661000 becoming 1:01:01. formatDuration takes seconds.
        assertEquals("0:00", TimeFormatter.formatTime(999));
        assertEquals("1:05", TimeFormatter.formatTime(65000));
        assertEquals("59:59", TimeFormatter.formatTime(3599000));
        assertEquals("1:01:01", TimeFormatter.formatTime(3661000));
        assertEquals("30:00", TimeFormatter.formatDuration(1800));
    }

    @Test
    public void scaledBytesFitAnIntAndStayBelowMaxUntilComplete() {
        // 5000000000 exceeds Integer.MAX_VALUE, so scaleBytes has to shrink values to fit an int.
        // It must stay strictly increasing, so a transfer 4096 bytes short still ranks below the
        // full total.
        long total = 5000000000L;
        int max = TimeFormatter.scaleBytes(total);
        assertTrue(max > TimeFormatter.scaleBytes(total / 2));
        assertTrue(TimeFormatter.scaleBytes(total / 2) > TimeFormatter.scaleBytes(total / 4));
        assertTrue(TimeFormatter.scaleBytes(total - 4096) < max);
    }
}
