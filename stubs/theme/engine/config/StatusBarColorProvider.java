// Stands in for the unserved theme engine: keeps colours per key in SharedPreferences.
package theme.engine.config;

/**
 * An activity that gives its status-bar colour.
 */
public interface StatusBarColorProvider {
    /**
     * The status-bar colour; 0 leaves it as it is.
     */
    int d();
}
