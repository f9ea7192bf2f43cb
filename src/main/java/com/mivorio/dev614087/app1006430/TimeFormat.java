/*
 * Turns a millisecond count into clock text for the player.
 */
package com.mivorio.dev614087.app1006430;

import java.util.Locale;

/**
 * Formats a playback time for the player controls.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    // "m:ss", or "h:mm:ss" from one hour up; a negative time reads "0:00".
    static String format(int millis) {
        // Seconds are truncated. 90000 ms gives 90 s and "1:30"; 3725000 ms gives 3725 s and
        // "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
