/*
 * Stand-in for the Prefs library (es.dmoral.prefs), which Maven Central does not serve: reads and
 * writes the app's values in one SharedPreferences file, so that what one screen or service writes
 * the others read back, also after a restart.
 */
package es.dmoral.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    private final SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(context.getPackageName() + "_prefs", Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        return new Prefs(context);
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void writeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int readInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void writeInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
