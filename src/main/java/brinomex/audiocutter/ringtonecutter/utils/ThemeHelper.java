/*
 * Maps the boolean "dark_theme" default preference to a theme name: "dark_theme" when it is true,
 * and "light_theme" when it is false or missing.
 */
package brinomex.audiocutter.ringtonecutter.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ThemeHelper {

    public static String getThemeName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useDarkTheme = preferences.getBoolean("dark_theme", false);
        String themeName = useDarkTheme ? "dark_theme" : "light_theme";

        return themeName;
    }
}
