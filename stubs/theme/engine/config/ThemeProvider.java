// Stands in for the unserved theme engine: keeps colors per key in SharedPreferences.
package theme.engine.config;

/**
 * An activity that names its own theme.
 */
public interface ThemeProvider {
    /**
     * The theme resource set before the content is made; 0 keeps the manifest's theme.
     */
    int c();

    /**
     * The name of the theme, the key its colors are kept under.
     */
    String f();
}
