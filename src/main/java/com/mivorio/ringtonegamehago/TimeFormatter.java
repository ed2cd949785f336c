package com.mivorio.ringtonegamehago;

/**
 * Formats a playback time for the player controls.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on. Examples: 0 gives "0:00", 65,000 gives
     * "1:05", 3,725,000 gives "1:02:05". Negative times count as 0.
     */
    public static String format(int milliseconds) {
        int totalSeconds = Math.max(milliseconds, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(':');
            if (minutes < 10) {
                sb.append('0');
            }
        }
        sb.append(minutes).append(':');
        if (seconds < 10) {
            sb.append('0');
        }
        sb.append(seconds);
        return sb.toString();
    }
}
