/*
 * Runs GifCreatorActivity with native graphics, opened by an Intent that carries the video path
 * and the start range in ms. setUp makes a 20 s clip and registers a red 64×64 frame at time 0
 * with ShadowMediaMetadataRetriever, so the frame strip has an image to draw. open then sets the
 * VideoView's duration and fires its prepared listener by hand. The tests check the range display,
 * playback held within the range, stretching and cutting of the range on save, saving while the
 * screen is stopped, and failure once the source is gone.
 */
package brinomex.audiocutter.ringtonecutter.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.TestHost;

/**
 * NATIVE graphics makes strip.draw produce real pixels, which the getPixel check in the first test
 * reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifCreatorTest {
    private File video;
    /**
     * Kept so a test can move the activity through pause, stop, restart and resume.
     */
    private ActivityController<GifCreatorActivity> controller;

    @Before
    public void setUp() {
        TestHost.host();
        video = TestHost.video("clip.mp4", 20);
        // The phone's decoder gives the strip its first frame; later frames are not told.
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 0L, red);
    }

    /** Opens the screen by its Intent and lets the video view report it is prepared. */
    private GifCreatorActivity open(int min, int max) {
        // The extras give the video path and the selected start and end in ms; with 2000 and 8000
        // the range is 6 s.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifCreatorActivity.class)
                .putExtra("gif_video_path", video.getAbsolutePath())
                .putExtra("gif_video_min_seek", min).putExtra("gif_video_max_seek", max);
        controller = Robolectric.buildActivity(GifCreatorActivity.class, intent).setup();
        GifCreatorActivity activity = controller.get();
        VideoView videoView = activity.findViewById(R.id.gif_video_view);
        // The shadow VideoView does not prepare itself. The duration is set from the file first,
        // and the prepared listener is then called with a null player so the screen finishes
        // setup.
        shadowOf(videoView).setDuration((int) TestHost.lengthMs(video));
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        TestHost.idle();
        return activity;
    }

    private File save(GifCreatorActivity activity) {
        activity.findViewById(R.id.gif_button_save).performClick();
        TestHost.idle();
        // The name must be gifstudio_, 8 digits, an underscore, 6 digits and .gif; listFiles
        // returns only such files in the app's external files dir.
        File[] gifs = activity.getExternalFilesDir(null).listFiles((dir, name) -> name.matches("gifstudio_\\d{8}_\\d{6}\\.gif"));
        // Exactly one match is required, so a second output or a leftover file fails the test.
        assertEquals(1, gifs.length);
        return gifs[0];
    }

    /**
     * Depth-first search for a TextView with exactly this text. It returns that view's isShown();
     * a hidden match yields false for that branch, and the search goes on with its siblings.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void job9_rangeStripPlayAndSaveGif() throws Exception {
        GifCreatorActivity activity = open(2000, 8000);
        CustomRangeSeekbar<Integer> range = activity.findViewById(R.id.gif_rangeSeekbar);
        assertTrue(range.isShown() && range.getWidth() > 0);
        assertEquals(2000, (int) range.getSelectedMinValue());
        assertEquals(8000, (int) range.getSelectedMaxValue());
        // 8000 − 2000 ms shows as 00:00:06.
        assertEquals("00:00:06", ((TextView) activity.findViewById(R.id.textView_video_duration_difference)).getText().toString());
        View strip = activity.findViewById(R.id.gif_frame_preview);
        Bitmap drawn = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(drawn));
        // A red pixel near the top left shows that the strip drew the frame registered in setUp.
        assertEquals(Color.RED, drawn.getPixel(10, 10));

        // Play runs from the range start; reaching the range end stops and rewinds to the start.
        VideoView videoView = activity.findViewById(R.id.gif_video_view);
        View play = activity.findViewById(R.id.imageView_gif_play);
        play.performClick();
        // 100 ms of main-looper time lets the play handler run and seek to the range start.
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertTrue(videoView.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(2000, videoView.getCurrentPosition());
        // Jumping to the range end stands for playback reaching it; the next 100 ms tick must stop
        // playback, show the play button and rewind to 2000.
        videoView.seekTo(8000);
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertFalse(videoView.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(2000, videoView.getCurrentPosition());

        File gif = save(activity);
        assertTrue(gif.getParentFile().equals(activity.getExternalFilesDir(null)));
        // The first six bytes must be the ASCII GIF89a header.
        assertEquals("GIF89a", new String(Files.readAllBytes(gif.toPath()), 0, 6, "US-ASCII"));
        // A 6000 ms range should give a GIF of about 6 s, within 300 ms either way.
        assertEquals(6000, TestHost.lengthMs(gif), 300);
        GifPreviewFragment preview = (GifPreviewFragment) activity.getSupportFragmentManager().findFragmentByTag("GifPreviewFragment");
        assertTrue(preview.getDialog().isShowing());
        assertEquals(gif.getAbsolutePath(), ((TextView) preview.getDialog().findViewById(R.id.gif_preview_path)).getText().toString());
        // The processing overlay is hidden once the preview is up.
        assertEquals(View.GONE, activity.findViewById(R.id.gif_edit_frameLayout_processing).getVisibility());
    }

    @Test
    public void rangeDraggedUnder3sIsStretchedTo3s() throws Exception {
        GifCreatorActivity activity = open(2000, 8000);
        View range = activity.findViewById(R.id.gif_rangeSeekbar);
        float y = range.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Drag the end thumb (at 40% of the bar) back to 17%, about 2.9 s into the video.
        range.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, range.getWidth() * 0.4f, y, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, range.getWidth() * 0.17f, y, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, range.getWidth() * 0.17f, y, 0));
        // Reads the activity's endMs and startMs fields directly to confirm the selection is now
        // under 3000 ms before saving.
        assertTrue(activity.endMs - activity.startMs < 3000);
        File gif = save(activity);
        assertTrue(showsText(activity.getWindow().getDecorView(), "Gif can be of minimum 3 seconds"));
        assertEquals(3000, TestHost.lengthMs(gif), 300);
    }

    @Test
    public void rangeOver11sIsCutTo11s() throws Exception {
        // 2000..18000 is 16 s; saving is expected to show the maximum-length message and to write
        // an 11000 ms GIF.
        GifCreatorActivity activity = open(2000, 18000);
        File gif = save(activity);
        assertTrue(showsText(activity.getWindow().getDecorView(), "Gif can be of maximum 12 seconds"));
        assertEquals(11000, TestHost.lengthMs(gif), 300);
    }

    /** Sent to the background while the GIF is made, the screen shows the preview on return. */
    @Test
    public void gifMadeWhileAwayShowsOnReturn() {
        GifCreatorActivity activity = open(2000, 8000);
        // Save is clicked, and the activity is paused and stopped before idling, so the GIF
        // finishes while the screen is not in front.
        activity.findViewById(R.id.gif_button_save).performClick();
        controller.pause().stop();
        TestHost.idle();
        // The preview must appear once the screen is back in front.
        controller.restart().resume();
        TestHost.idle();
        GifPreviewFragment preview = (GifPreviewFragment) activity.getSupportFragmentManager().findFragmentByTag("GifPreviewFragment");
        assertTrue(preview.getDialog().isShowing());
    }

    @Test
    public void ffmpegFailureShowsToast() {
        GifCreatorActivity activity = open(2000, 8000);
        // The clip is removed after the screen opened, so the conversion has no input.
        assertTrue(video.delete());
        activity.findViewById(R.id.gif_button_save).performClick();
        TestHost.idle();
        // The failure shows a toast starting with "Failed with", and the processing overlay is
        // hidden again.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed with"));
        assertEquals(View.GONE, activity.findViewById(R.id.gif_edit_frameLayout_processing).getVisibility());
    }
}
