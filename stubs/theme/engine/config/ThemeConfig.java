// Stands in for the unserved theme engine: keeps colours per key in SharedPreferences.
package theme.engine.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The colours kept under one key. The tint colour is the theme colour; the gradient colour is the
 * toolbar and status-bar colour. 0 means none is kept, and screens then keep their own colours.
 */
public class ThemeConfig {
    private static final String PREFS_NAME = "theme_engine";

    private final SharedPreferences.Editor editor;
    private final String key;

    ThemeConfig(Context context, String key) {
        this.editor = prefs(context).edit();
        this.key = key;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public ThemeConfig tintColor(int color) {
        editor.putInt(key + "_tint_color", color);
        return this;
    }

    public ThemeConfig gradientColor(int color) {
        editor.putInt(key + "_gradient_color", color);
        return this;
    }

    public void apply() {
        editor.apply();
    }

    public static int getThemeColor(Context context, String key) {
        return prefs(context).getInt(key + "_tint_color", 0);
    }

    public static int getToolbarColor(Context context, String key) {
        return prefs(context).getInt(key + "_gradient_color", 0);
    }

    public static int getStatusBarColor(Context context, String key) {
        return prefs(context).getInt(key + "_gradient_color", 0);
    }
}
