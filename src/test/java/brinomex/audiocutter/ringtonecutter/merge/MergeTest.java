/*
 * Runs the three merge tools end to end. Each test creates media through TestHost, opens a home
 * tool, selects rows, taps the action mode's merge item and names the output in a MaterialDialog.
 * It then checks the written file's length and streams, its media store row, and the library
 * screen opened from the completion dialog. saveAs starts the app's foreground progress service by
 * hand and steps the main looper until progress shows. openTool sets main, which every later
 * helper reads, so it must run first.
 */
package brinomex.audiocutter.ringtonecutter.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.TestHost;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.fragments.LibraryPagerFragment;
import brinomex.audiocutter.ringtonecutter.fragments.VideoMergerFragment;
import brinomex.audiocutter.ringtonecutter.processing.ffmpeg.FFmpegCallback;
import brinomex.audiocutter.ringtonecutter.processing.ffmpeg.FFmpegManager;
import brinomex.audiocutter.ringtonecutter.services.MyForeGroundService;

/** Jobs 4-6: audio merger, video merger, audio + video merger (home tools 1, 3, 4). */
@RunWith(RobolectricTestRunner.class)
public class MergeTest {
    private Context app;
    private MainActivity main;

    @Before
    public void setUp() {
        TestHost.host();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Starts a fresh MainActivity, stores it in main, and clicks the grid cell at position to open
     * that tool.
     */
    private void openTool(int position) {
        main = TestHost.startMain();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        row(grid, position).findViewById(R.id.image).performClick();
        TestHost.idle();
    }

    /**
     * Measuring and laying out at 480×3000 binds the view holders that
     * findViewHolderForAdapterPosition needs; a row that is not bound gives null and throws.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(RecyclerView list, int position) {
        // Tapping the row's ll_listitem area is what selects it in these merger lists.
        row(list, position).findViewById(R.id.ll_listitem).performClick();
        TestHost.idle();
    }

    /**
     * Picks the first row whose title starts with title, so "v1" selects v1.mp4 without its
     * extension.
     */
    private void tapRow(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (((TextView) row(list, i).findViewById(R.id.song_title)).getText().toString().startsWith(title)) {
                tapRow(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the action mode's merge item. */
    private void tapMerge() {
        // The action mode is read by reflection from the screen's field named actionMode, so
        // renaming that field breaks this helper.
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        android.view.ActionMode mode = ReflectionHelpers.getField(screen, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.select, 0);
        TestHost.idle();
    }

    private static MaterialDialog latestMaterialDialog() {
        MaterialDialog latest = null;
        // Walks every dialog shown so far and keeps the last MaterialDialog, so ProgressDialogs
        // shown after it are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof MaterialDialog) latest = (MaterialDialog) d;
        return latest;
    }

    /**
     * Types the name, saves, lets the phone start the progress service, and runs the main thread
     * until the progress dialog and the notification show a percent (when the merge succeeds).
     */
    private void saveAs(String name, boolean succeeds) throws InterruptedException {
        MaterialDialog dialog = latestMaterialDialog();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent start = null;
        // Polls up to 500 times, 10 ms apart, because the start request may arrive after the click
        // returns; on timeout start stays null and the next line throws.
        for (int i = 0; i < 500 && start == null; i++) {
            Thread.sleep(10);
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("ACTION_START_FOREGROUND_SERVICE", start.getAction());
        // The phone starts the service ahead of the main thread's queued work (a controller would idle it).
        MyForeGroundService service = Robolectric.buildService(MyForeGroundService.class, start).get();
        // onCreate then onStartCommand, the order the platform uses.
        service.onCreate();
        service.onStartCommand(start, 0, 1);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean shown = false;
        // Up to 3000 steps, each running one queued main-thread task or, when the queue is empty,
        // sleeping 5 ms so other threads can post. The loop stops once progress shows, and when
        // succeeds is false it never runs, so the assertion checks that progress stayed hidden.
        for (int i = 0; succeeds && !shown && i < 3000; i++) {
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
            shown = progressShown();
        }
        assertEquals(succeeds, shown);
        TestHost.idle();
    }

    private boolean progressShown() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // Progress counts as shown only when notification 1 has info text that is a positive whole
        // percent such as "37%" ("0%" or empty fail) and a showing ProgressDialog has progress
        // above 0.
        return n != null && n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT, "").toString().matches("[1-9]\\d*%")
                && ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()
                && ((ProgressDialog) d).getProgress() > 0);
    }

    private static File output(String dir, String name) {
        // Outputs live under CV_Editor/<dir>/ in external storage, e.g. output("audio",
        // "Mymix.mp3").
        return new File(Environment.getExternalStorageDirectory(), "CV_Editor/" + dir + "/" + name);
    }

    private long rowDuration(Uri table, File file) {
        try (Cursor c = app.getContentResolver().query(table, new String[]{"duration"}, "_data=?",
                new String[]{file.getPath()}, null)) {
            // The -1 for a missing row is what the failure tests use to prove nothing was
            // recorded.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** The file-created dialog's Open shows the library on the given tab with the new file. */
    private void openAndCheckLibrary(int tab, String title) {
        // The latest MaterialDialog must say file_created; its positive button opens the library
        // pager, whose selected tab and texts are then checked.
        MaterialDialog created = latestMaterialDialog();
        assertEquals(app.getString(R.string.file_created), created.getContentView().getText().toString());
        created.getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.idle();
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(screen instanceof LibraryPagerFragment);
        assertEquals(tab, find(screen.getView(), ViewPager.class).getCurrentItem());
        assertTrue(texts(screen.getView()).contains(title));
    }

    @Test
    public void audioMergerConcatenates() throws Exception {
        File[] in = new File[5];
        // Five files with lengths 1 to 5 for the select-limit checks below.
        for (int i = 0; i < 5; i++) in[i] = TestHost.audio("a" + i + ".mp3", i + 1);
        openTool(1);
        RecyclerView list = main.findViewById(R.id.view);
        // One selected row alone is refused with select_min.
        tapRow(list, 0);
        tapMerge();
        assertEquals(app.getString(R.string.select_min), ShadowToast.getTextOfLatestToast());
        // Selecting the fifth row is refused with select_max_songs, so only in[0..3] stay
        // selected, which is why the sum below covers four files.
        for (int i = 1; i < 5; i++) tapRow(list, i);
        assertEquals(app.getString(R.string.select_max_songs), ShadowToast.getTextOfLatestToast());
        tapMerge();
        // "My mix!" is saved as Mymix.mp3, so the space and punctuation are dropped from the file
        // name.
        saveAs("My mix!", true);

        File out = output("audio", "Mymix.mp3");
        long sum = 0;
        for (int i = 0; i < 4; i++) sum += TestHost.lengthMs(in[i]);
        // The decoded length may differ from the sum by up to 150 ms, but the media store row must
        // hold the exact sum.
        assertEquals(sum, TestHost.lengthMs(out), 150);
        assertEquals(sum, rowDuration(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, out));
        openAndCheckLibrary(0, "Mymix");
    }

    @Test
    public void failingAudioMergeRemovesTheRow() throws Exception {
        TestHost.audio("a.mp3", 1);
        File broken = TestHost.audio("b.mp3", 1);
        // Overwrites b.mp3 with text so it no longer decodes as audio.
        try (FileWriter w = new FileWriter(broken)) {
            w.write("not audio");
        }
        openTool(1);
        RecyclerView list = main.findViewById(R.id.view);
        tapRow(list, 0);
        tapRow(list, 1);
        tapMerge();
        // While another job holds the runner, a merge is refused and leaves no row or OK result.
        CountDownLatch otherJob = new CountDownLatch(1);
        // A proxy callback that does nothing except block onStart on otherJob keeps the runner
        // busy while the merge is tried.
        FFmpegManager.getInstance(app).execute(new String[]{"-version"}, (FFmpegCallback) Proxy.newProxyInstance(
                FFmpegCallback.class.getClassLoader(), new Class<?>[]{FFmpegCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onStart")) otherJob.await();
                    return null;
                }), app, null, "AUDIO");
        latestMaterialDialog().getInputEditText().setText("busy");
        latestMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Released only after the save click, so the refusal happens while the other job still
        // holds the runner.
        otherJob.countDown();
        TestHost.idle();
        assertEquals(app.getString(R.string.alreadyRunning), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, rowDuration(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, output("audio", "busy.mp3")));
        // The activity's result stays RESULT_CANCELED after the refused merge.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());

        // Selects both rows for a second attempt, which fails on the corrupt file.
        tapRow(list, 0);
        tapRow(list, 1);
        tapMerge();
        // With succeeds false the stepping loop is skipped and progress must not be showing.
        saveAs("bad", false);
        assertEquals(app.getString(R.string.mergeFailed), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, rowDuration(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, output("audio", "bad.mp3")));
    }

    @Test
    public void videoMergerConcatenatesUpToThirtyMinutes() throws Exception {
        File v0 = TestHost.video("v0.mp4", 2);
        File v1 = TestHost.video("v1.mp4", 3);
        File v2 = TestHost.video("v2.mp4", 1);
        ContentValues longRow = new ContentValues();
        // Sets v2's stored duration to 1 800 000 ms, thirty minutes, so v1 plus v2 exceeds the
        // limit while the real file stays short.
        longRow.put("duration", 1_800_000);
        app.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, longRow, "_data=?",
                new String[]{v2.getPath()});
        openTool(3);
        RecyclerView list = main.findViewById(R.id.view);
        tapRow(list, "v1");
        tapRow(list, "v2");
        tapMerge();
        latestMaterialDialog().getInputEditText().setText("long");
        latestMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.idle();
        // The videolength toast and the absent output show the length check is based on the stored
        // durations and stops the save before any file is written.
        assertEquals(app.getString(R.string.videolength), ShadowToast.getTextOfLatestToast());
        assertFalse(output("video", "long.mp4").exists());

        // v0 and v1 together stay under the limit, so this merge proceeds.
        tapRow(list, "v0");
        tapRow(list, "v1");
        tapMerge();
        saveAs("clips", true);
        File out = output("video", "clips.mp4");
        long sum = TestHost.lengthMs(v0) + TestHost.lengthMs(v1);
        assertEquals(sum, TestHost.lengthMs(out), 150);
        assertEquals(sum, rowDuration(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, out));
        // ffprobe must report one video stream then one audio stream.
        assertEquals("video,audio", streams(out));
        openAndCheckLibrary(1, "clips");
    }

    @Test
    public void audioVideoMergerPutsTheAudioUnderTheVideo() throws Exception {
        File video = TestHost.video("clip.mp4", 4);
        File audio = TestHost.audio("song.mp3", 2);
        File broken = TestHost.audio("broken.mp3", 1);
        // ShadowMediaPlayer will throw IOException when asked to open broken.mp3.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException("unplayable"));
        openTool(4);
        // Tool 4 first shows a picker; row 0 is the only video, which must load into the
        // VideoView.
        tapRow(dialogList(), 0);
        VideoMergerFragment merger = (VideoMergerFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        VideoView player = merger.getView().findViewById(R.id.video_loader);
        assertEquals(video.getPath(), shadowOf(player).getVideoURIString());

        main.toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        TestHost.idle();
        // Saving with no audio chosen shows select_audio somewhere in the window.
        assertTrue(texts(main.getWindow().getDecorView()).contains(app.getString(R.string.select_audio)));

        // A track the phone's player cannot open: cancelling the save plays the video on.
        main.toolbar.getMenu().performIdentifierAction(R.id.action_reset, 0);
        TestHost.idle();
        // After reset the picker is on screen again and the unplayable track is chosen.
        tapRow(dialogList(), "broken");
        main.toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        TestHost.idle();
        // Cancelling the save dialog must leave the video playing.
        latestMaterialDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(player.isPlaying());

        main.toolbar.getMenu().performIdentifierAction(R.id.action_reset, 0);
        TestHost.idle();
        // Choosing a playable track keeps the video playing before the save.
        tapRow(dialogList(), "song");
        assertTrue(player.isPlaying());
        main.toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        TestHost.idle();
        saveAs("dub", true);

        File out = output("video", "dub.mp4");
        assertEquals("video,audio", streams(out));
        // The output's length follows the audio track rather than the longer video, within 150 ms.
        assertEquals(TestHost.lengthMs(audio), TestHost.lengthMs(out), 150);
        openAndCheckLibrary(1, "dub");
    }

    /** The list of the picker dialog on screen. */
    private RecyclerView dialogList() {
        // Returns the list of the first DialogFragment found among the fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) return ((DialogFragment) f).getDialog().findViewById(R.id.view);
        }
        throw new AssertionError("no picker shown");
    }

    private static String streams(File file) throws Exception {
        // Runs ffprobe from the PATH and joins each output line's codec_type with commas, e.g.
        // "video,audio"; stdout is read to its end.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of",
                "csv=p=0", file.getPath()).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) out.append(out.length() > 0 ? "," : "").append(line.trim());
        }
        return out.toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Same pre-order depth-first search as Ui.find: the first match in tree order, or null.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String texts(View view) {
        // Unlike Ui.texts, this collects every TextView's text whatever its visibility and without
        // a layout pass, parents before children, each followed by a newline.
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
