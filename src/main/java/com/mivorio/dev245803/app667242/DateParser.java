/*
 * Turns feed date text into a Date by trying fixed patterns in order, from full RFC 822 forms down
 * to a bare year. ISO zone suffixes are first rewritten so the Z pattern can read them. Each
 * pattern gets a fresh, strict format in Locale.US, so English day and month names are read
 * whatever the device locale.
 */
package com.mivorio.dev245803.app667242;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds write: an RFC 822 pubDate, an ISO 8601 date or date-time, or a bare
 * year.
 */
public class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd", "yyyy-MM", "yyyy"
    };

    /** The date text stands for, or null when no known form reads all of it. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // ISO zones "Z" and "+01:00" become "+0000" and "+0100", which the Z pattern reads.
        String s = text.trim().replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : PATTERNS) {
            // A new format per pattern and per call, because SimpleDateFormat keeps parse state
            // between calls.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing makes an impossible day such as 31 Feb fail instead of rolling over
            // into March.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // The whole text must be read. "2021-03-04 x" stops "yyyy-MM-dd" at index 10 of 12, so
            // it is rejected.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
