// Stands in for the unserved theme engine: keeps colors per key in SharedPreferences.
package theme.engine.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The colors kept under one key. The tint color is the theme color; the gradient color is the
 * toolbar and status-bar color. 0 means none is kept, and screens then keep their own colors.
 */
public class ThemeConfig {
    private static final String PREFS_NAME = "theme_engine";
    private static final String APPLIED = "applied";

    private final Context context;
    private final SharedPreferences.Editor editor;
    private final String key;

    ThemeConfig(Context context, String key) {
        this.context = context;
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

    /** Saves the colors and counts the change, so screens made before it are made again. */
    public void apply() {
        editor.putInt(APPLIED, appliedCount(context) + 1);
        editor.apply();
    }

    static int appliedCount(Context context) {
        return prefs(context).getInt(APPLIED, 0);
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
