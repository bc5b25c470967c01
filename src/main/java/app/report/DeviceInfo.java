/*
 * Formats the current local time with fixed US-locale patterns and measures time elapsed since a
 * stored start stamp. Each call builds its own formatter, so calls share no state.
 */
package app.report;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Local date and time stamps for the statistics rows, and the delays measured between them.
 */
public final class DeviceInfo
{
    /** yyyy-MM-dd */
    public static String getDate()
    {
        return format("yyyy-MM-dd");
    }


    /** HH:mm:ss */
    public static String getTime()
    {
        return format("HH:mm:ss");
    }


    /** yyyy-MM-dd HH:mm:ss */
    public static String getDateTime()
    {
        return format("yyyy-MM-dd HH:mm:ss");
    }


    /**
     * Time passed since startMillis: in milliseconds when inMillis is true (an activity visit),
     * else in whole seconds (a session).
     */
    public static long computeDelay(long startMillis, boolean inMillis)
    {
        long delay = System.currentTimeMillis() - startMillis;

        // Integer division truncates, so 2999 ms gives 2 seconds; a start stamp later than now
        // gives a negative delay.
        return inMillis ? delay : delay / 1000;
    }


    private static String format(String pattern)
    {
        // The Locale.US argument keeps the digits and separators the same whatever the device
        // language.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
