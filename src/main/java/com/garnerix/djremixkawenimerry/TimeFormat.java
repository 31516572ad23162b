/*
 * Turns a millisecond count into m:ss text.
 */
package com.garnerix.djremixkawenimerry;

/**
 * Text for playback times.
 */
public class TimeFormat {

    /**
     * Format a time in milliseconds as minutes and seconds, e.g. 65000 gives "1:05". A negative
     * time gives "0:00".
     *
     * @param millis -- time in milliseconds
     * @return time text in m:ss form
     */
    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        // Integer division drops partial seconds, so 999 gives "0:00". Minutes are not capped:
        // 3725000 gives "62:05".
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
