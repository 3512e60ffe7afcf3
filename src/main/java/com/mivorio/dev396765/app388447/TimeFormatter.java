/*
 * Turns milliseconds into minutes and zero-padded seconds.
 */
package com.mivorio.dev396765.app388447;

/**
 * Formats a player position for the time label.
 */
public class TimeFormatter {
    /**
     * The position is in milliseconds, as the player reports it. Minutes are not wrapped into
     * hours, so 75 minutes and 3 seconds read "75:03".
     */
    public static String format(int position) {
        // Integer division drops the milliseconds: 4,503,999 gives 4503 seconds, that is 75
        // minutes and 3 seconds.
        int seconds = position / 1000;
        // A fixed locale keeps the digits ASCII whatever the device language.
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
