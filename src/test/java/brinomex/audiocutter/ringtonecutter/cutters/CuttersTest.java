/*
 * Drives the audio cutter and the video trimmer through the real main screen under Robolectric.
 * Each test opens a home tile and then the first row's Edit item, drags range-bar thumbs with
 * synthetic touches and saves through the name dialog. It then checks the output under CV_Editor,
 * its media-store duration and the dialog or toast shown. All helpers share the main field, which
 * edit sets, so edit must run before drag, save or screen.
 */
package brinomex.audiocutter.ringtonecutter.cutters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.TestHost;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;

/** Jobs 7 and 8: the audio cutter and the video trimmer, from the home grid. */
@RunWith(RobolectricTestRunner.class)
public class CuttersTest {
    /**
     * Set only by edit, so every other helper that reads it needs edit to have run first in the
     * same test.
     */
    private MainActivity main;

    @Before
    public void host() {
        TestHost.host();
    }

    /**
     * Measures and lays out the whole window at the display size with EXACTLY specs, so that bar
     * widths and RecyclerView holders, which both need a finished layout pass, are ready before
     * drag or list reads them.
     */
    private void layout() {
        View root = main.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    /**
     * Pre-order walk: a view is added before its children, so the list follows tree order; for a
     * plain View the loop condition fails at once and only the view itself is added.
     */
    private static void collect(View view, List<View> views) {
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    private List<View> screen() {
        layout();
        List<View> views = new ArrayList<>();
        // Only the fragment container is walked, so the toolbar and any dialog window are never
        // searched.
        collect(main.findViewById(R.id.fragment_container), views);
        return views;
    }

    private RecyclerView list() {
        for (View view : screen()) {
            // Returns the first RecyclerView in pre-order, which is the outermost one inside the
            // container.
            if (view instanceof RecyclerView) return (RecyclerView) view;
        }
        throw new AssertionError("no list on screen");
    }

    /** Home tile, then Edit in the first row's menu. */
    private void edit(int tile) {
        // Replaces main with a newly started activity, so the later helpers in the test act on
        // this instance.
        main = TestHost.startMain();
        // Tile 0 leads to the audio list and tile 2 to the video list, as the tests that call edit
        // rely on.
        list().findViewHolderForAdapterPosition(tile).itemView.findViewById(R.id.image).performClick();
        TestHost.idle();
        // After idling, the container shows the media list, and the first row's popup button opens
        // a popup menu whose content is a ListView of MenuItems.
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.popup_menu).performClick();
        ShadowLooper.idleMainLooper();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The item is found by its id, so its place in the menu does not matter.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.action_edit) {
                items.performItemClick(null, i, 0);
            }
        }
        TestHost.idle();
        // The editor screen has just replaced the list; a new layout pass gives its range bar a
        // width before drag reads it.
        layout();
    }

    /** Drags the thumb at fromMs to toMs on a bar over 0..lengthMs. */
    private void drag(int barId, int fromMs, int toMs, int lengthMs) {
        View bar = main.findViewById(barId);
        // 12 dp in pixels. Touch x maps a time linearly from radius to bar width minus radius.
        // Example: a 1000 px bar at density 2 gives radius 24 and width 952, so 2000 of 8000 ms
        // lands at 24 + 952 × 0.25 = 262 px.
        float radius = 12 * bar.getResources().getDisplayMetrics().density;
        float width = bar.getWidth() - 2 * radius;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // DOWN uses fromMs; MOVE and UP both use toMs, so the thumb ends exactly at the
            // target.
            float x = radius + width * (i == 0 ? fromMs : toMs) / lengthMs;
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], x, bar.getHeight() / 2f, 0));
        }
    }

    /**
     * Clicks the options item R.id.select, types the name into the MaterialDialog's input,
     * confirms, and returns the latest dialog once the work has idled. On success that is the
     * result dialog; on failure the tests check the toast instead.
     */
    private Dialog save(String name) {
        shadowOf(main).clickMenuItem(R.id.select);
        ShadowLooper.idleMainLooper();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static File output(String path) {
        return new File(Environment.getExternalStorageDirectory(), "CV_Editor/" + path);
    }

    /**
     * Reads the duration column of the row whose _data equals the file path, or -1 when no row
     * matches; try-with-resources closes the cursor on both paths.
     */
    private static long rowDuration(android.net.Uri table, File file) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table,
                new String[]{"duration"}, "_data=?", new String[]{file.getPath()}, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    @Test
    public void audioCutterSavesTheChosenPartAndTheLibraryListsIt() {
        // The song is 8 s. Start thumb 0 → 2000 ms, then end thumb 8000 → 5000 ms, so the kept
        // part is 2000..5000, which is 3000 ms.
        TestHost.audio("song.mp3", 8);
        edit(0);
        drag(R.id.audio_range_bar, 0, 2000, 8000);
        drag(R.id.audio_range_bar, 8000, 5000, 8000);
        MaterialDialog done = (MaterialDialog) save("cut");

        File cut = output("audio/cut.mp3");
        // The file's measured length may be off by up to 150 ms; the store row is allowed 100 ms.
        assertEquals(3000, TestHost.lengthMs(cut), 150);
        assertEquals(3000, rowDuration(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cut), 100);
        assertEquals(main.getString(R.string.file_created), done.getContentView().getText().toString());
        // Confirming the result dialog returns to the list, where a TextView must read the new
        // title "cut".
        done.getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.idle();
        boolean listed = false;
        for (View view : screen()) {
            // |= keeps listed true once any view matches.
            listed |= view instanceof TextView && ((TextView) view).getText().toString().equals("cut");
        }
        assertTrue(listed);
    }

    @Test
    public void audioCutFailureLeavesNoRow() {
        File song = TestHost.audio("song.mp3", 4);
        edit(0);
        // The source is deleted after the editor opened, so the cut has no input; the test then
        // expects the cut_failed toast and no media row.
        song.delete();
        save("lost");

        assertEquals(main.getString(R.string.cut_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, rowDuration(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, output("audio/lost.mp3")));
    }

    @Test
    public void videoTrimmerKeepsTheSelectionWithinTheLimitAndSavesIt() {
        // Written with commit before edit, so the trimmer already sees the value when it opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("video", "1").commit();
        TestHost.video("long.mp4", 130);
        edit(2);
        // The end is moved to the end of the video; the start follows so the part stays 120 s.
        drag(R.id.trim_range_bar, 120000, 130000, 130000);
        // After the first drag the end is 130000 ms and the start was pushed to 10000 ms, which
        // shows as 02:00.
        assertEquals("02:00", ((TextView) main.findViewById(R.id.trim_length_text)).getText().toString());
        // Start 10000 → 127000 ms leaves 127000..130000, a 3000 ms part.
        drag(R.id.trim_range_bar, 10000, 127000, 130000);
        MaterialDialog done = (MaterialDialog) save("trim");

        File trim = output("video/trim.mp4");
        assertEquals(3000, TestHost.lengthMs(trim), 200);
        assertEquals(3000, rowDuration(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, trim), 100);
        assertEquals(main.getString(R.string.file_created), done.getContentView().getText().toString());
    }

    @Test
    public void savingTheWholeVideoAsksForAShorterPart() {
        TestHost.video("clip.mp4", 3);
        edit(2);
        // The untouched selection spans the whole 3 s clip, so select must refuse with the
        // length_video toast.
        shadowOf(main).clickMenuItem(R.id.select);

        assertEquals(main.getString(R.string.length_video), ShadowToast.getTextOfLatestToast());
        // exists() is checked first, so list() is only called on a directory that is there.
        assertFalse(output("video").exists() && output("video").list().length > 0);
    }
}
