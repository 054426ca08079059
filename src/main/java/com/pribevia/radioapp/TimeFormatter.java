/*
 * Turns a millisecond position into clock text; integer division truncates, so a part second never
 * rounds up.
 */
package com.pribevia.radioapp;

import java.util.Locale;

/** Formats a playback position for the time display. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** m:ss below an hour, h:mm:ss from an hour on; 61000 gives "1:01", 3600000 "1:00:00". */
    public static String format(long milliseconds) {
        // Example: 3599999 ms truncates to 3599 s, so hours is 0 and the result is "59:59".
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // Minutes wrap with % 60 only in this branch; below an hour seconds / 60 is already
            // under 60.
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
