// Stands in for the unserved theme engine: keeps colours per key in SharedPreferences.
package theme.engine.config;

/**
 * An activity that gives its toolbar colour.
 */
public interface ToolbarColorProvider {
    /**
     * The toolbar colour; 0 leaves it as it is.
     */
    int e();
}
