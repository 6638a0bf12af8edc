// Stands in for the unserved theme engine: keeps colors per key in SharedPreferences.
package theme.engine.config;

/**
 * An activity that gives its toolbar color.
 */
public interface ToolbarColorProvider {
    /**
     * The toolbar's icon and text mode; the stand-in applies none.
     */
    int a();

    /**
     * The toolbar color; 0 leaves it as it is.
     */
    int e();
}
