/*
 * Checks the audio cutter list, home tool 0, against three clips that setUp creates in a known
 * order with known lengths. The tests cover search, five sort orders, the player dialog, Set as
 * through the write-settings grant, Info, Delete and Edit. They also cover loading under read-only
 * storage with AsyncTasks held back, and dropping rows whose file has gone. The fields hold the
 * activity, its controller for lifecycle steps, the list view and the content resolver. Titles are
 * checked without the .mp3 extension.
 */
package brinomex.audiocutter.ringtonecutter.lists;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.TestHost;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.dialogs.PlayerDialog;
import brinomex.audiocutter.ringtonecutter.fragments.AudioFragment;

/** Job 1: the audio cutter list (home tool 0). */
@RunWith(RobolectricTestRunner.class)
public class AudioCutterListTest {
    /**
     * The 12 s clip; it sorts first A-Z, so most tests act on it at row 0.
     */
    private File alpha;
    /**
     * Used only by the loading test, to destroy the activity while a load is held back.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private RecyclerView list;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        TestHost.host();
        // Made oldest first: gamma, alpha, beta; longest first: alpha, gamma, beta.
        TestHost.audio("gamma.mp3", 8);
        alpha = TestHost.audio("alpha.mp3", 12);
        TestHost.audio("beta.mp3", 6);
        controller = TestHost.mainController();
        main = controller.get();
        Ui.openTool(main, 0);
        list = main.findViewById(R.id.view);
        resolver = main.getContentResolver();
    }

    /**
     * Runs the toolbar menu action by id and then idles, so the reload is done before the titles
     * are read.
     */
    private void sort(int menuId) {
        main.toolbar.getMenu().performIdentifierAction(menuId, 0);
        TestHost.idle();
    }

    @Test
    public void listsSearchesSortsAndPlays() {
        assertEquals(asList("alpha", "beta", "gamma"), Ui.titles(list));
        SearchView search = (SearchView) main.toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Only "gamma" contains "mm", and every title contains "a", so the two queries also show
        // that matching ignores case.
        search.setQuery("MM", false);
        Ui.until(() -> Ui.titles(list).size() == 1);
        assertEquals(asList("gamma"), Ui.titles(list));
        search.setQuery("A", false);
        Ui.until(() -> Ui.titles(list).size() == 3);
        assertEquals(asList("alpha", "beta", "gamma"), Ui.titles(list));
        // Clearing the query brings back all three rows before the sort checks.
        search.setQuery("", false);
        Ui.until(() -> Ui.titles(list).size() == 3);

        sort(R.id.menu_sort_by_za);
        assertEquals(asList("gamma", "beta", "alpha"), Ui.titles(list));
        sort(R.id.menu_sort_by_date);
        // Newest first: gamma was made first, then alpha, then beta.
        assertEquals(asList("beta", "alpha", "gamma"), Ui.titles(list));
        sort(R.id.menu_sort_by_duration);
        assertEquals(asList("alpha", "gamma", "beta"), Ui.titles(list));
        sort(R.id.menu_sort_by_size);
        // Expected to match the duration order for these three clips.
        assertEquals(asList("alpha", "gamma", "beta"), Ui.titles(list));
        sort(R.id.menu_sort_by_az);
        assertEquals(asList("alpha", "beta", "gamma"), Ui.titles(list));

        Ui.menu(list, 0, "Play");
        PlayerDialog player = (PlayerDialog) ShadowDialog.getLatestDialog();
        // The dialog's private mediaPlayer field is read by reflection to check its state and
        // position.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        assertTrue(mediaPlayer.isPlaying());
        assertEquals("alpha", ((TextView) player.findViewById(R.id.song_album)).getText().toString());
        // 12 s shows as 00:12.
        assertEquals("00:12", ((TextView) player.findViewById(R.id.song_duration)).getText().toString());
        int start = mediaPlayer.getCurrentPosition();
        player.findViewById(R.id.next).performClick();
        TestHost.idle();
        // Next moves forward 5000 ms, and previous moves back by the same amount.
        assertEquals(start + 5000, mediaPlayer.getCurrentPosition());
        player.findViewById(R.id.previous).performClick();
        TestHost.idle();
        assertEquals(start, mediaPlayer.getCurrentPosition());
        player.findViewById(R.id.playpausefloating).performClick();
        assertFalse(mediaPlayer.isPlaying());
        player.findViewById(R.id.close).performClick();
        TestHost.idle();
        assertFalse(player.isShowing());
    }

    @Test
    public void setAsAsksForTheGrantThenSetsTheAlarm() {
        // Without the write-settings grant, Set as first shows the permission dialog, and its
        // positive button starts ACTION_MANAGE_WRITE_SETTINGS.
        Ui.menu(list, 0, "Set as");
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.permission), ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        TestHost.grantWriteSettings();
        Ui.menu(list, 0, "Set as");
        MaterialDialog setAs = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) setAs.findViewById(R.id.radioGroup)).check(R.id.alarm);
        setAs.getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.idle();
        // The ALARM_ALERT setting holds a content uri; the row it names must point to alpha's file
        // and have is_alarm set to 1.
        Uri alarm = Uri.parse(Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        try (Cursor row = resolver.query(alarm, new String[]{"_data", "is_alarm"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(alpha.getPath(), row.getString(0));
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void infoDeleteAndEdit() {
        Ui.menu(list, 0, "Info");
        Dialog info = ShadowDialog.getLatestDialog();
        String texts = Ui.texts(info.getWindow().getDecorView());
        // The dialog text must hold the title, the full path and the type "AUDIO"; the joined text
        // is the failure message.
        assertTrue(texts, texts.contains("alpha") && texts.contains(alpha.getPath()) && texts.contains("AUDIO"));
        info.dismiss();

        Ui.menu(list, 0, "Delete");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.idle();
        // Delete removes the file, its media-store row and the list row.
        assertFalse(alpha.exists());
        try (Cursor rows = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
                new String[]{alpha.getPath()}, null)) {
            assertEquals(0, rows.getCount());
        }
        assertEquals(asList("beta", "gamma"), Ui.titles(list));

        // alpha is gone, so row 1 is now gamma; Edit on it must put an AudioFragment in the
        // container.
        Ui.menu(list, 1, "Edit");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AudioFragment);
    }

    /**
     * With read-only storage the list still loads and sorts; while it loads the user may cancel the
     * loading dialog and search, and a screen closed meanwhile takes its loading dialog with it.
     */
    @Test
    public void whileLoadingAndOnReadOnlyStorage() {
        // Goes back home, so that reopening tool 0 starts a new load under the changed conditions.
        main.onBackPressed();
        TestHost.idle();
        List<Runnable> loads = new ArrayList<>();
        // Loading tasks are queued into loads instead of running, so the test decides when they
        // finish.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        Ui.openTool(main, 0);
        list = main.findViewById(R.id.view);
        // The loading dialog is cancelled, and a search and a sort are issued while the first load
        // is still held back.
        ShadowDialog.getLatestDialog().cancel();
        ((SearchView) main.toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("be", false);
        sort(R.id.menu_sort_by_za);
        while (!loads.isEmpty()) loads.remove(0).run();
        TestHost.idle();
        assertEquals(asList("gamma", "beta", "alpha"), Ui.titles(list));

        // A new sort queues a load and shows a loading dialog; destroying the activity must
        // dismiss that dialog.
        sort(R.id.menu_sort_by_az);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        controller.pause().stop().destroy();
        assertFalse(loading.isShowing());
        // The held-back load is run after the activity is destroyed, to check that finishing it
        // then does not fail the test.
        loads.remove(0).run();
        TestHost.idle();
    }

    /** A row whose file is gone is dropped from the list and from the media store. */
    @Test
    public void fileGoneFromDiskIsDropped() {
        // The file is removed but its media row is not; the reload from the sort must drop it from
        // both the list and the store, leaving 2 rows.
        assertTrue(alpha.delete());
        sort(R.id.menu_sort_by_az);
        assertEquals(asList("beta", "gamma"), Ui.titles(list));
        try (Cursor rows = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(2, rows.getCount());
        }
    }
}
