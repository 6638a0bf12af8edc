// Stands in for the unserved theme engine: keeps colors per key in SharedPreferences.
package theme.engine.config;

import android.content.Context;

/**
 * Entry point of the theme engine: edit(context, key) opens the colors kept under key.
 */
public class ThemeEngine {

    public static ThemeConfig edit(Context context, String key) {
        return new ThemeConfig(context, key);
    }
}
