/*
 * Opens the outputs library under CV_Editor the way the progress notification does, with the extra
 * viewpager_position set to "VIDEO". It checks both tabs, a search shared across them, sort
 * saving, play, delete and opening a video. tab finds a page's RecyclerView through the child
 * fragment whose section_number argument is page + 1. A sticky MediaChangedEvent posted before
 * start, and a later plain one, must not log an EventBus error. A second test expects an output
 * whose media-store duration is 0 to be dropped.
 */
package brinomex.audiocutter.ringtonecutter.lists;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.TestHost;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.dialogs.PlayerDialog;
import brinomex.audiocutter.ringtonecutter.fragments.LibraryFragment;
import brinomex.audiocutter.ringtonecutter.fragments.VideoPlayerFragment;
import brinomex.audiocutter.ringtonecutter.utils.MediaChangedEvent;

/** Job 3: the library of the app's outputs, opened as the progress notification opens it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Pages are 0-based here, while section_number starts at 1.
     */
    private static RecyclerView tab(MainActivity main, int page) {
        for (Fragment fragment : main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("section_number") == page + 1) {
                return fragment.getView().findViewById(R.id.recyclerview);
            }
        }
        throw new AssertionError("no page " + page);
    }

    @Test
    public void notificationOpensTheLibraryTabs() {
        TestHost.host();
        // This file lies outside CV_Editor and must not appear in either tab.
        TestHost.audio("song.mp3", 4);
        File ring = TestHost.audio("CV_Editor/audio/ring.mp3", 3);
        TestHost.audio("CV_Editor/audio/bell.mp3", 5);
        TestHost.video("CV_Editor/video/clip.mp4", 2);
        // A merge's progress is still pending when the notification opens the library.
        EventBus.getDefault().postSticky(new MediaChangedEvent(40));
        MainActivity main = TestHost.startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("viewpager_position", "VIDEO"));
        ViewPager pager = main.findViewById(R.id.container);
        // "VIDEO" selects page 1.
        assertEquals(1, pager.getCurrentItem());
        RecyclerView audio = tab(main, 0), video = tab(main, 1);
        // The audio titles lose their extension, but the video title keeps .mp4.
        assertEquals(asList("bell", "ring"), Ui.titles(audio));
        assertEquals(asList("clip.mp4"), Ui.titles(video));
        // Posted after both tabs are filled, while the sticky event from before start is still
        // held by EventBus.
        EventBus.getDefault().post(new MediaChangedEvent(50));
        // Progress that comes before the list or with no unfinished row in it is no error.
        assertTrue(ShadowLog.getLogsForTag("EventBus").stream().noneMatch(log -> log.type == Log.ERROR));

        ((SearchView) main.toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("ri", false);
        Ui.until(() -> Ui.titles(audio).size() == 1 && Ui.titles(video).isEmpty());
        assertEquals(asList("ring"), Ui.titles(audio));

        pager.setCurrentItem(0);
        // Date sort is saved as "date_added DESC" under album_song_sort_order; bell was made after
        // ring, so it stays first.
        main.toolbar.getMenu().performIdentifierAction(R.id.menu_sort_by_date, 0);
        TestHost.idle();
        assertEquals("date_added DESC", PreferenceManager.getDefaultSharedPreferences(main)
                .getString("album_song_sort_order", null));
        assertEquals(asList("bell", "ring"), Ui.titles(audio));

        // Row 1 is ring; tapping the row itself opens a player dialog.
        Ui.row(audio, 1).performClick();
        PlayerDialog player = (PlayerDialog) ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        player.findViewById(R.id.close).performClick();

        Ui.menu(audio, 1, "Delete");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.idle();
        assertTrue(!ring.exists());
        // The tab is looked up again so the check reads the current page's list.
        assertEquals(asList("bell"), Ui.titles(tab(main, 0)));

        // Tapping a video row must open a VideoPlayerFragment tagged "Sample Fragment".
        Ui.row(tab(main, 1), 0).performClick();
        TestHost.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Sample Fragment") instanceof VideoPlayerFragment);
    }

    /** Outside the pro version an output with no duration yet is dropped from the library. */
    @Test
    public void unfinishedOutputIsDropped() {
        TestHost.host();
        File half = TestHost.audio("CV_Editor/audio/half.mp3", 2);
        TestHost.audio("CV_Editor/audio/done.mp3", 2);
        // half's row gets duration 0 before the activity starts, so the first load sees it as
        // having no duration.
        RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                durationZero(), "_data=?", new String[]{half.getPath()});
        MainActivity main = TestHost.startMain();
        Ui.openTool(main, 5);
        assertEquals(asList("done"), Ui.titles(tab(main, 0)));
        // The dropped row must also be removed from the store, leaving only done's row.
        try (Cursor rows = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    /**
     * One column, duration, set to 0 for the update above.
     */
    private static android.content.ContentValues durationZero() {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("duration", 0);
        return values;
    }
}
