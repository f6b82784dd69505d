/*
 * Turns milliseconds into minutes and two-digit seconds, dropping partial seconds.
 */
package com.syvetro.hj.samiallah;

import java.util.Locale;

public class TimeFormatter {

    /**
     * Milliseconds as "m:ss", e.g. 125000 gives "2:05".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
