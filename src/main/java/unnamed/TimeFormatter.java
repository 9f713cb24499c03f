/*
 * Formats durations in seconds as mm:ss, and epoch milliseconds by a date pattern, both in the US
 * locale.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Play times as mm:ss, and dates.
 */
public class TimeFormatter {

    public static String format(int seconds) {
        // For example, 75 gives 01:15. Minutes are not capped, so 3725 gives 62:05.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm";

    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(millis);
    }
}
