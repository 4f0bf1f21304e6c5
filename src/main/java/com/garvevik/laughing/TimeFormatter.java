/*
 * Formats milliseconds as minutes and two-digit seconds; leftover milliseconds are dropped, so
 * 75999 still gives "1:15".
 */
package com.garvevik.laughing;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss". Example: 75000 gives "1:15".
     */
    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
