/*
 * Turns milliseconds or seconds into clock strings, and byte counts into localized sizes or KiB
 * progress units. The methods are static and independent, except that formatTime hands its work to
 * formatDuration.
 */
package com.mivorio.dev245803.app667242;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Clock text for playback positions and durations, and sizes for download progress. */
public class TimeFormatter {

    /** A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(long millis) {
        // Integer division drops the part below a second, so 59999 ms shows as 0:59.
        return formatDuration(millis / 1000);
    }

    /** A duration in seconds in the same clock form. Negative counts as 0. */
    public static String formatDuration(long seconds) {
        long s = Math.max(seconds, 0);
        if (s >= 3600) {
            // Once hours show, minutes wrap at 60: 3725 s gives 1:02:05.
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        // Below an hour the minutes are not padded: 75 s gives 1:15.
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** format (two %s) filled with the downloaded and the total size, such as "1.2 MB". */
    public static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done),
                Formatter.formatFileSize(context, total));
    }

    /** format (one %s) filled with the downloaded size, for a download of unknown total. */
    public static String formatBytes(Context context, long done, String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }

    /**
     * A byte count in KiB for a ProgressBar: never decreasing, always within an int, so progress
     * and max share one unit and a complete download gives progress == max.
     */
    public static int scaleBytes(long bytes) {
        // Negative counts clamp to 0 before dividing, and the min cap keeps the cast from
        // overflowing. For example, 100000 bytes gives 97.
        return (int) Math.min(Math.max(bytes, 0) / 1024, Integer.MAX_VALUE);
    }
}
