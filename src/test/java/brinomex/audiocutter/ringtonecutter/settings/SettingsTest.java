/*
 * Exercises MainActivity's side screens under Robolectric: the settings list (trim limit choice,
 * policy and about links, dark theme), the skin picker (colour, gradient, accent, and a gallery
 * image with crop), the first-launch intro, and the rating prompt across repeated returns. A
 * screen opened from MainActivity is first caught as a started intent whose target is checked,
 * then built from that intent with Robolectric.buildActivity. Each test starts with TestHost.host
 * and reads the default shared preferences to check what each screen saved.
 */
package brinomex.audiocutter.ringtonecutter.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import brinomex.audiocutter.ringtonecutter.fragments.AboutActivity;
import brinomex.audiocutter.ringtonecutter.intro.IntroActivity;
import brinomex.audiocutter.ringtonecutter.playerthemeColor.SkinActivity;
import theme.engine.config.ThemeConfig;

/** Settings, Skin, first-launch intro and rating prompt, each from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The preferences the screens write to, read back to check saved choices.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void host() {
        TestHost.host();
    }

    /** Taps the main menu item and starts the screen it asks for. */
    private static <T extends Activity> T open(Activity from, int item, Class<T> screen) {
        // The menu click only records an intent; its target must be exactly screen before the
        // activity is built from it and set up.
        shadowOf(from).clickMenuItem(item);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestHost.idle();
        return activity;
    }

    private static void tapRow(PreferencesActivity settings, String key) {
        ListView list = settings.getListView();
        // Finds the first preference row whose key equals key and clicks it, then idles the main
        // looper so its dialog or intent is ready.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static void tapItem(RecyclerView list, int position) {
        // The wide, short layout binds the colour list items up to the positions tapped here, such
        // as 9, so their holders exist.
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
        // Choosing item 1 saves "2", so the stored values differ from the item indexes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("2", prefs.getString("video", null));

        tapRow(settings, "policy");
        Intent policy = shadowOf(settings).getNextStartedActivity();
        // The policy row opens an ACTION_VIEW on its address.
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://privacy-policy.example/", policy.getDataString());

        tapRow(settings, "about");
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about screen's first content child is a TextView holding the app name, a space and
        // the version.
        String text = ((TextView) ((ViewGroup) aboutScreen.findViewById(android.R.id.content)).getChildAt(0))
                .getText().toString();
        assertEquals(settings.getString(R.string.app_name) + " 1.0", text);

        tapRow(settings, "dark_theme");
        // Tapping the dark_theme row turns it on; MainActivity and settings screens built
        // afterwards use AppThemeNormalDark.
        assertTrue(prefs.getBoolean("dark_theme", false));
        assertEquals(R.style.AppThemeNormalDark, (int) shadowOf(TestHost.startMain()).callGetThemeResId());
        PreferencesActivity darkSettings = open(TestHost.startMain(), R.id.action_setting, PreferencesActivity.class);
        assertEquals(R.style.AppThemeNormalDark, (int) shadowOf(darkSettings).callGetThemeResId());
    }

    @Test
    public void skinAccentPaintsTheToolbarBackgroundShowsOnMainGradientIsSavedAndGalleryCropShowsBlurControls()
            throws Exception {
        // A controller lets the test pause, stop and restart MainActivity around the skin screen
        // the way leaving and returning would.
        ActivityController<MainActivity> main = TestHost.mainController();
        SkinActivity skin = open(main.get(), R.id.action_skin, SkinActivity.class);
        main.pause().stop();
        // colorList item 9 sets the red theme colour and turns the image background off.
        tapItem(skin.colorList, 9);
        int red = 0xFFF44336;
        assertEquals(red, ThemeConfig.getThemeColor(skin, "light_theme"));
        assertFalse(prefs.getBoolean("IS_IMAGE_VIEW", true));
        skin.findViewById(R.id.back).performClick();
        assertTrue(skin.isFinishing());
        // Restarting main makes it apply the saved theme colour to its toolbar.
        main.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(red, ((ColorDrawable) main.get().toolbar.getBackground()).getColor());

        skin = open(main.get(), R.id.action_skin, SkinActivity.class);
        main.pause().stop();
        // colorList item 1 saves background_0's resource id under GRADIENT_VIEW_COLOR, which main
        // then uses as its window background.
        tapItem(skin.colorList, 1);
        assertEquals(R.drawable.background_0, prefs.getInt("GRADIENT_VIEW_COLOR", 0));
        skin.findViewById(R.id.back).performClick();
        main.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.background_0, shadowOf(main.get().getWindow().getDecorView().getBackground()).getCreatedFromResId());

        skin = open(main.get(), R.id.action_skin, SkinActivity.class);

        // accentColorList item 4 writes one colour to both the toolbar colour and
        // GRADIENT_VIEW_COLOR.
        tapItem(skin.accentColorList, 4);
        assertEquals(0xFF673AB7, ThemeConfig.getToolbarColor(skin, "light_theme"));
        assertEquals(0xFF673AB7, prefs.getInt("GRADIENT_VIEW_COLOR", 0));

        // colorList item 0 asks for a gallery image through ACTION_PICK on the images table.
        tapItem(skin.colorList, 0);
        Intent pick = shadowOf(skin).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        File image = new File(skin.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 90×160 PNG is written to the cache and returned as the picked image.
            Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(skin).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The pick result launches the uCrop activity, whose result here names the same file as
        // its output.
        Intent crop = shadowOf(skin).getNextStartedActivity();
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        shadowOf(skin).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(image)));
        TestHost.idle();
        assertEquals(View.VISIBLE, skin.imageStyleView.getVisibility());
        assertEquals(View.VISIBLE, skin.okButton.getVisibility());
        // RenderScript's blur is a no-op here: the "blurred" image is the crop itself.
        assertNotNull(skin.backgroundDrawable);
        skin.okButton.performClick();
        // Advances the main looper 200 ms so the delayed work posted by OK can run before the
        // saved path and IS_IMAGE_VIEW are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(skin.isFinishing());
        assertTrue(new File(prefs.getString("CV_IMAGE_VIEW", "")).isFile());
        assertTrue(prefs.getBoolean("IS_IMAGE_VIEW", false));
    }

    @Test
    public void firstLaunchShowsThreeSlidesDoneOrSkipOpensMainAndLaterLaunchesGoStraightToIt() {
        // On a first launch MainActivity starts IntroActivity.
        Intent intro = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        IntroActivity done = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        assertEquals(3, done.getSlides().size());
        // Moves to the last of the three slides, index 2, before tapping Done.
        done.getPager().setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        done.findViewById(R.id.done).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertTrue(done.isFinishing());
        // A second intro built from the same intent checks Skip.
        IntroActivity skip = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        skip.findViewById(R.id.skip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(skip).getNextStartedActivity().getComponent().getClassName());
        assertTrue(skip.isFinishing());

        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After the intro, a new MainActivity starts nothing and stays open.
        assertNull(shadowOf(later).getNextStartedActivity());
        assertFalse(later.isFinishing());
    }

    /** The user leaves the app and comes back, count times; returns the dialog shown on the last return. */
    private static AlertDialog launches(ActivityController<MainActivity> main, int count) {
        // Each round asserts no dialog has shown yet, then pauses, stops, restarts and resumes
        // main as one leave and return; the result is the latest dialog, or null.
        for (int launch = 1; launch <= count; launch++) {
            assertNull(ShadowDialog.getLatestDialog());
            main.pause().stop().restart().resume();
            ShadowLooper.idleMainLooper();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void tap(AlertDialog prompt, int button) {
        assertTrue(prompt.isShowing());
        prompt.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        // Clearing the shown dialogs lets the next launches call start with no latest dialog, or
        // its assertNull would fail.
        ShadowDialog.reset();
    }

    @Test
    public void ratingPromptAfterSixLaunchesLaterRestartsTheCountNoThanksEndsItRateOpensTheStore() {
        ActivityController<MainActivity> main = TestHost.mainController();
        // The neutral button restarts the count so the prompt returns after another six; the
        // negative button ends it, so seven more returns show none.
        tap(launches(main, 6), AlertDialog.BUTTON_NEUTRAL);
        tap(launches(main, 6), AlertDialog.BUTTON_NEGATIVE);
        assertNull(launches(main, 7));

        main.get().getSharedPreferences("CV_rating", 0).edit().clear().commit(); // the app installed afresh
        // The positive button opens the app's store page by package id, after which the prompt
        // does not show again.
        tap(launches(main, 6), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=brinomex.audiocutter.ringtonecutter",
                store.getDataString());
        assertNull(launches(main, 7));
    }
}
