/*
 * Base activity for the themed screens. It reads the dark-theme preference, builds a
 * FragmentNavigator before the parent onCreate runs, and answers the theme engine's provider
 * methods from MediaUtils and ThemeConfig. It also holds the pendingTransaction slot that
 * FragmentNavigator fills and clears. As in PreferencesActivity, a gradient or image background
 * forces transparent toolbar and status bar colors and a transparent navigation bar from API 21.
 */
package brinomex.audiocutter.ringtonecutter.activities;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import theme.engine.config.StatusBarColorProvider;
import theme.engine.config.ThemeActivity;
import theme.engine.config.ThemeConfig;
import theme.engine.config.ThemeProvider;
import theme.engine.config.ToolbarColorProvider;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.utils.ThemeHelper;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;

public class ThemedActivity extends ThemeActivity implements ThemeProvider, ToolbarColorProvider, StatusBarColorProvider {


    /**
     * Set and cleared only by FragmentNavigator, through its show methods and
     * commitPendingTransaction.
     */
    public FragmentTransaction pendingTransaction;
    private boolean darkTheme;
    private FragmentNavigator navigator;

    @Override
    public int a() {
        return 0;
    }

    @Override
    public int b() {
        return 2;
    }

    @Override
    public int c() {
        // Picks the same two styles as PreferencesActivity.getThemeResId, keyed by the same
        // dark_theme preference.
        return darkTheme ? R.style.AppThemeNormalDark : R.style.AppThemeNormalLight;
    }

    @Override
    public int d() {
        // Returns 0 for gradient or image backgrounds and otherwise the status bar color
        // ThemeConfig gives for the current theme, the same rule as
        // PreferencesActivity.getStatusBarColor.
        if (MediaUtils.isGradientView(this) || MediaUtils.isImageView(this)) {
            return 0;
        }
        return ThemeConfig.getStatusBarColor(this, MediaUtils.getCurrentTheme(this));
    }

    @Override
    public int e() {
        // The toolbar counterpart of d(), using the same background rule.
        if (MediaUtils.isGradientView(this) || MediaUtils.isImageView(this)) {
            return 0;
        }
        return ThemeConfig.getToolbarColor(this, MediaUtils.getCurrentTheme(this));
    }

    @Override
    public String f() {
        return ThemeHelper.getThemeName(this);
    }

    public FragmentNavigator getNavigator() {
        // Builds a navigator only if onCreate has not run yet; after onCreate the same instance is
        // always returned.
        if (navigator != null) {
            return this.navigator;
        }
        this.navigator = new FragmentNavigator(this);
        return this.navigator;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Read before super.onCreate, so c() already has the right value when the parent class
        // creates the activity.
        darkTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_theme", false);
        navigator = new FragmentNavigator(this);
        super.onCreate(bundle);
        if (MediaUtils.isGradientView(this) || MediaUtils.isImageView(this)) {
            MediaUtils.setWindowBackground(this, MediaUtils.getGradientViewColor(this));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Calls the parent class's onBackPressed directly, so a subclass override such as
        // MainActivity's home-screen ad logic is not run for Up.
        super.onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, and only on API 21 or later where Window.setNavigationBarColor
        // exists.
        if ((MediaUtils.isGradientView(this) || MediaUtils.isImageView(this)) && Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
