// Stands in for the unserved theme engine: keeps colors per key in SharedPreferences.
package theme.engine.config;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the theme engine. It sets the activity's own theme before the content is
 * made, and paints the status bar and the support action bar each time the screen shows. A screen
 * whose colors were applied again while it was away is made again on return, so the chosen skin
 * shows.
 */
public class ThemeActivity extends AppCompatActivity {
    private int appliedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (this instanceof ThemeProvider && ((ThemeProvider) this).c() != 0) {
            setTheme(((ThemeProvider) this).c());
        }
        appliedCount = ThemeConfig.appliedCount(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        appliedCount = ThemeConfig.appliedCount(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ThemeConfig.appliedCount(this) != appliedCount) {
            recreate();
            return;
        }
        if (this instanceof StatusBarColorProvider && Build.VERSION.SDK_INT >= 21) {
            int color = ((StatusBarColorProvider) this).d();
            if (color != 0) {
                getWindow().setStatusBarColor(color);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (this instanceof ToolbarColorProvider && actionBar != null) {
            int color = ((ToolbarColorProvider) this).e();
            if (color != 0) {
                actionBar.setBackgroundDrawable(new ColorDrawable(color));
            }
        }
    }
}
