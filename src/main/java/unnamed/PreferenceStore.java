/*
 * Stores and reads whole numbers in one private shared preferences file that every caller uses.
 * Values are read back by the same key they were saved under.
 */
package unnamed;

import android.content.Context;

/**
 * The app's saved numbers (balances), in one shared preferences file.
 */
public class PreferenceStore {

    private static final String NAME = "voice_prefs";

    public static void putInt(Context context, String key, int value) {
        // `apply` saves in the background; a read in the same process right after still sees the
        // new value.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        // Returns defaultValue when the key was never saved.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }
}
