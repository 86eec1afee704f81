/*
 * Reads and writes int values in one private SharedPreferences file, shared by every instance that
 * uses the same name.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Int settings kept in the app's own preference file, such as the ad placement values copied from
 * remote config.
 */
public class Preferences {

    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // apply updates memory at once and writes to disk in the background, so a getInt right
        // after sees the new value.
        prefs.edit().putInt(key, value).apply();
    }
}
