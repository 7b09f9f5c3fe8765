/*
 * Formats a millisecond count as a zero-padded hours:minutes:seconds string; hours do not wrap, so
 * they can take more than two digits.
 */
package com.Player.Source;

import java.util.Locale;

public class Utility {
    // A time in milliseconds as hours:minutes:seconds, e.g. 65000 gives "00:01:05".
    public static String FormateTime(int timeMs)
    {
        int totalSeconds = timeMs / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d",
                totalSeconds / 3600, totalSeconds / 60 % 60, totalSeconds % 60);
    }
}
