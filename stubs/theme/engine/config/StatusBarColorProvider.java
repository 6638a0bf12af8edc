// Stands in for the unserved theme engine: keeps colors per key in SharedPreferences.
package theme.engine.config;

/**
 * An activity that gives its status-bar color.
 */
public interface StatusBarColorProvider {
    /**
     * The status bar's icon mode; the stand-in applies none.
     */
    int b();

    /**
     * The status-bar color; 0 leaves it as it is.
     */
    int d();
}
