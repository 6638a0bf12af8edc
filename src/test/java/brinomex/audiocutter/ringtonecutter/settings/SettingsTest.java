package brinomex.audiocutter.ringtonecutter.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.TestHost;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.activities.PreferencesActivity;
import brinomex.audiocutter.ringtonecutter.fragments.AboutFragment;
import brinomex.audiocutter.ringtonecutter.intro.IntroActivity;
import brinomex.audiocutter.ringtonecutter.playerthemeColor.SkinActivity;
import theme.engine.config.ThemeConfig;

/** Settings, Skin, first-launch intro and rating prompt, each from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void host() {
        TestHost.host();
    }

    /** Taps the main menu item and starts the screen it asks for. */
    private static <T extends Activity> T open(Activity from, int item, Class<T> screen) {
        shadowOf(from).clickMenuItem(item);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestHost.idle();
        return activity;
    }

    private static void tapRow(PreferencesActivity settings, String key) {
        android.widget.ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static void tapItem(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 5000, 100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestHost.idle();
    }

    @Test
    public void settingsSaveTheTrimLimitOpenPolicyAndAboutAndTurnOnTheDarkTheme() {
        MainActivity main = TestHost.startMain();
        PreferencesActivity settings = open(main, R.id.action_setting, PreferencesActivity.class);
        Toolbar toolbar = settings.findViewById(R.id.main_toolbar);
        assertEquals(settings.getString(R.string.action_settings), toolbar.getTitle().toString());
        assertEquals("1.0", settings.findPreference("about_build").getSummary());

        tapRow(settings, "video");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("2", prefs.getString("video", null));

        tapRow(settings, "policy");
        Intent policy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://privacy-policy.example/", policy.getDataString());

        tapRow(settings, "about");
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutFragment.class.getName(), about.getComponent().getClassName());
        Activity aboutScreen = Robolectric.buildActivity(AboutFragment.class, about).setup().get();
        String text = ((TextView) ((ViewGroup) aboutScreen.findViewById(android.R.id.content)).getChildAt(0))
                .getText().toString();
        assertEquals(settings.getString(R.string.app_name) + " 1.0", text);

        tapRow(settings, "dark_theme");
        assertTrue(prefs.getBoolean("dark_theme", false));
        assertEquals(R.style.AppThemeNormalDark, (int) shadowOf(TestHost.startMain()).callGetThemeResId());
        PreferencesActivity darkSettings = open(TestHost.startMain(), R.id.action_setting, PreferencesActivity.class);
        assertEquals(R.style.AppThemeNormalDark, (int) shadowOf(darkSettings).callGetThemeResId());
    }
}
