/*
 * Settings screen built on the platform PreferenceActivity rather than the app's themed base. It
 * applies the light or dark style before the view exists, loads the preference XML, and fills in
 * the version summary. It also wires listeners for the video choice, the policy link and the about
 * screen. After creation it inserts a toolbar above the preference list, and on gradient or image
 * backgrounds it clears the toolbar, status bar and navigation bar colors.
 */
package brinomex.audiocutter.ringtonecutter.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import theme.engine.config.ThemeConfig;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;
import brinomex.audiocutter.ringtonecutter.fragments.AboutActivity;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read once in onCreate, so a theme change takes effect the next time this screen is created.
     */
    private boolean darkTheme;

    /**
     * 0 is a transparent color int, which lets a gradient or image window background show through
     * the toolbar.
     */
    private int getToolbarColor() {
        if (MediaUtils.isGradientView(this) || MediaUtils.isImageView(this)) {
            return 0;
        }
        return ThemeConfig.getToolbarColor(this, MediaUtils.getCurrentTheme(this));
    }

    public int getStatusBarColor() {
        if (MediaUtils.isGradientView(this) || MediaUtils.isImageView(this)) {
            return 0;
        }
        return ThemeConfig.getStatusBarColor(this, MediaUtils.getCurrentTheme(this));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        this.darkTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_theme", false);
        // The theme is applied before super.onCreate, because a theme set after views are built
        // does not restyle them.
        setTheme(getThemeResId());
        super.onCreate(bundle);
        if (MediaUtils.isGradientView(this) || MediaUtils.isImageView(this)) {
            MediaUtils.setWindowBackground(this, MediaUtils.getGradientViewColor(this));
        }
        addPreferencesFromResource(R.xml.preferences);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        ((ListPreference) findPreference("video")).setOnPreferenceChangeListener(new VideoChangeListener());
        findPreference("policy").setOnPreferenceClickListener(new PolicyClickListener());
        findPreference("about").setOnPreferenceClickListener(new AboutClickListener());

        try {
            // On failure the summary stays at whatever the XML gives it.
            String versionName = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            findPreference("about_build").setSummary(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // Climbs three parents from the list view to the LinearLayout of PreferenceActivity's
        // layout; a different layout depth makes this cast fail.
        LinearLayout linearLayout = (LinearLayout) getListView().getParent().getParent().getParent();
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, linearLayout, false);
        // Inflated with attachToRoot false and then added at index 0, so the toolbar sits above
        // the list and not after it.
        linearLayout.addView(toolbar, 0);
        Toolbar toolbar2 = toolbar.findViewById(R.id.main_toolbar);


        toolbar2.setTitle(R.string.action_settings);
        toolbar2.setBackgroundColor(getToolbarColor());
        toolbar2.setNavigationOnClickListener(view -> finish());
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getStatusBarColor());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The transparent navigation bar is applied on every resume, and only with a gradient or
        // image background on API 21 or later.
        if ((MediaUtils.isGradientView(this) || MediaUtils.isImageView(this)) && Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
    }

    public int getThemeResId() {
        return darkTheme ? R.style.AppThemeNormalDark : R.style.AppThemeNormalLight;
    }

    class VideoChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(PreferencesActivity.this).edit();
            edit.putString("video", (String) newValue);
            MediaUtils.commitPreferences(edit);
            return true;
        }
    }

    class PolicyClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/"));
            startActivity(intent);
            // Returning false marks the click as not consumed; the intent is already started
            // either way.
            return false;
        }
    }

    class AboutClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            startActivity(new Intent(PreferencesActivity.this, AboutActivity.class));
            return false;
        }
    }
}
