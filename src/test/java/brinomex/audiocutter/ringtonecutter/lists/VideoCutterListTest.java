/*
 * Runs the video cutter tool end to end in one ordered test. Two videos are added through
 * TestHost, and the list is checked for name order, search filtering and duration sort. The first
 * row's menu then plays the longer video, whose player is checked for pause, seek, share, info and
 * delete, and last the remaining row's menu opens the trimmer. The Scanner shadow answers scan
 * requests from rows already in the test's media store, which the share step relies on. Each step
 * depends on the state the previous one left.
 */
package brinomex.audiocutter.ringtonecutter.lists;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.time.Duration;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.TestHost;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.fragments.TrimmerFragment;
import brinomex.audiocutter.ringtonecutter.fragments.VideoInfoFragment;
import brinomex.audiocutter.ringtonecutter.fragments.VideoPlayerFragment;

/** Job 2: the video cutter list (home tool 2) and its full-screen player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoCutterListTest.Scanner.class)
public class VideoCutterListTest {
    /** The phone's scanner: answers with the file's row in the media store. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * Replaces the platform scan with a lookup of the row whose _data equals the path, then
         * calls the listener synchronously with that row's content URI. Only paths[0] is reported;
         * if no row matches, moveToFirst is false and getLong fails, so a scanned path must
         * already have a row.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener listener) {
            // paths doubles as the selection arguments, so it must hold exactly one path for the
            // single placeholder.
            try (Cursor row = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"_id"}, "_data=?", paths, null)) {
                row.moveToFirst();
                listener.onScanCompleted(paths[0],
                        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getLong(0)));
            }
        }
    }

    @Test
    public void listsPlaysAndActsOnVideos() {
        TestHost.host();
        // boat gets the larger length argument, which the duration sort below relies on.
        File boat = TestHost.video("boat.mp4", 12);
        TestHost.video("Ant.mp4", 3);
        MainActivity main = TestHost.startMain();
        Ui.openTool(main, 2);
        RecyclerView list = main.findViewById(R.id.view);
        // Before any sort or search the rows read in name order, Ant.mp4 then boat.mp4.
        assertEquals(asList("Ant.mp4", "boat.mp4"), Ui.titles(list));
        ((SearchView) main.toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("bo", false);
        // The filter runs on a worker thread, so the query is awaited with Ui.until; "bo" matches
        // only boat.mp4.
        Ui.until(() -> Ui.titles(list).size() == 1);
        assertEquals(asList("boat.mp4"), Ui.titles(list));
        main.toolbar.getMenu().performIdentifierAction(R.id.menu_sort_by_duration, 0);
        TestHost.idle();
        // Sorting by duration puts the longer boat.mp4 first, so the sort runs from longest to
        // shortest.
        assertEquals(asList("boat.mp4", "Ant.mp4"), Ui.titles(list));

        // Row 0 is boat.mp4 after the sort; its player fragment is then fetched by its tag.
        Ui.menu(list, 0, "Play");
        FragmentManager fragments = main.getSupportFragmentManager();
        VideoPlayerFragment player = (VideoPlayerFragment) fragments.findFragmentByTag("Sample Fragment");
        VideoView video = player.videoView;
        // The shadow VideoView plays no real media, so its duration is set from the file's
        // measured length, giving the seek below a length to move within.
        shadowOf(video).setDuration((int) TestHost.lengthMs(boat));
        assertTrue(video.isPlaying());
        player.getView().findViewById(R.id.playpause).performClick();
        assertFalse(video.isPlaying());
        // From the paused start, next must leave the position at exactly 5000 ms.
        player.getView().findViewById(R.id.next).performClick();
        assertEquals(5000, video.getCurrentPosition());
        player.getView().findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The streamed URI must carry row id 1 for boat.mp4, the id the Scanner shadow's lookup
        // returns.
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        player.getView().findViewById(R.id.info).performClick();
        TestHost.idle();
        // The info dialog is taken as the last fragment added, since it is not looked up by tag.
        VideoInfoFragment info = (VideoInfoFragment) fragments.getFragments().get(fragments.getFragments().size() - 1);
        String size = ((TextView) info.getView().findViewById(R.id.song_size)).getText().toString();
        // Size reads in whole kilobytes with integer division, so a 10 500-byte file shows "10
        // KB".
        assertEquals(boat.length() / 1024 + " KB", size);
        assertEquals(boat.getPath(), ((TextView) info.getView().findViewById(R.id.song_location)).getText().toString());
        info.dismiss();
        TestHost.idle();

        player.getView().findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.idle();
        try (Cursor rows = main.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Only Ant.mp4's row is left in the video table after the delete.
            assertEquals(1, rows.getCount());
        }
        // The closed player leaves nothing scheduled on the main thread.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // The list drops the deleted video without any further action by the test.
        assertEquals(asList("Ant.mp4"), Ui.titles(list));

        // "Edit" on the remaining row must put a TrimmerFragment in the main container.
        Ui.menu(list, 0, "Edit");
        assertTrue(fragments.findFragmentById(R.id.fragment_container) instanceof TrimmerFragment);
    }
}
