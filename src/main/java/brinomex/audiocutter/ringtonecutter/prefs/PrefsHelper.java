/*
 * Reads and writes boolean settings in the context's default SharedPreferences.
 */
package brinomex.audiocutter.ringtonecutter.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {
    private SharedPreferences sharedPrefs;

    public PrefsHelper(Context context) {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns defaultValue when the key has never been written.
     */
    public boolean readBoolean(String key, boolean defaultValue) {
        return sharedPrefs.getBoolean(key, defaultValue);
    }

    public void writeBoolean(String key, boolean value) {
        // Rejects a null key before editing; apply updates memory at once and writes to disk
        // asynchronously.
        requireKey(key);
        sharedPrefs.edit().putBoolean(key, value).apply();
    }

    private void requireKey(String key) {
        if (key == null) throw new NullPointerException();
    }
}
