package unnamed;

import java.util.Locale;

/**
 * Play times as mm:ss.
 */
public class TimeFormatter {

    public static String format(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
