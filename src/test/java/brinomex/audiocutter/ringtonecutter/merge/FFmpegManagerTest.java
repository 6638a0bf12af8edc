/*
 * Checks the FFmpegManager singleton through a recording callback whose every event appends a
 * short string to events, so order and outcome can be compared as lists. The first test holds a
 * command in onStart with a latch and shows that a second execute throws
 * FFmpegCommandAlreadyRunningException. It also shows that a missing input ends in failure then
 * finish, and that a later command then succeeds. The second test runs a generated tone and checks
 * that a progress line reaches 100.
 */
package brinomex.audiocutter.ringtonecutter.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import brinomex.audiocutter.ringtonecutter.TestHost;
import brinomex.audiocutter.ringtonecutter.lib.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import brinomex.audiocutter.ringtonecutter.processing.ffmpeg.FFmpegCallback;
import brinomex.audiocutter.ringtonecutter.processing.ffmpeg.FFmpegManager;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;

/** The runner's rules the merges rest on: one command at a time, results by exit status, progress. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance per test method, so this log starts empty in each test.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * onStart blocks until startGate opens, which keeps the command running; a latch of count 0
     * lets it through at once.
     */
    private FFmpegCallback record(CountDownLatch startGate) {
        return new FFmpegCallback() {
            public void onStart() {
                try {
                    startGate.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                events.add("start");
            }

            public void onProgress(String message) {
                // Logs whatever MediaUtils.getSpeedRatio returns for the raw line.
                events.add("progress " + MediaUtils.getSpeedRatio(message));
            }

            public void onFailure(String message) {
                // Logs only whether the message mentions "No such file", so a missing input reads
                // "failure true".
                events.add("failure " + message.contains("No such file"));
            }

            public void onSuccess(String message) {
                events.add("success");
            }

            public void onFinish() {
                events.add("finish");
            }
        };
    }

    @Test
    public void secondCommandIsRefusedUntilTheFirstEnds() throws Exception {
        FFmpegManager manager = FFmpegManager.getInstance(app);
        CountDownLatch gate = new CountDownLatch(1);
        // The input does not exist, so this command must fail once its onStart is let through.
        manager.execute(new String[]{"-i", "/no/such.mp3", "/tmp/x.mp3"}, record(gate), app, null, "AUDIO");
        assertThrows(FFmpegCommandAlreadyRunningException.class,
                () -> manager.execute(new String[]{"-version"}, record(gate), app, null, "AUDIO"));
        // Opening the gate lets the first command finish; idle then runs its queued callbacks.
        gate.countDown();
        TestHost.idle();
        assertEquals("start", events.get(0));
        // Only the last two events are compared, since progress events may come between start and
        // the end.
        assertEquals(List.of("failure true", "finish"), events.subList(events.size() - 2, events.size()));
        // The gate is already open, so -version runs without blocking and ends in success then
        // finish, which shows new work is accepted after finish.
        manager.execute(new String[]{"-version"}, record(gate), app, null, "AUDIO");
        TestHost.idle();
        assertEquals(List.of("success", "finish"), events.subList(events.size() - 2, events.size()));
    }

    /** A file named "speed" puts the word in ffmpeg's Output line, which is no progress line. */
    @Test
    public void progressOfRealLinesReachesTheEnd() throws Exception {
        File out = new File(Environment.getExternalStorageDirectory(), "speed.mp3");
        // The output folder in external storage may not exist yet, hence mkdirs.
        out.getParentFile().mkdirs();
        // 3000 pairs with the sine source's duration=3, so the last progress line lands on the
        // full length and logs 100.
        MediaUtils.setTotalDuration(3000);
        FFmpegManager.getInstance(app).execute(new String[]{"-f", "lavfi", "-i", "sine=duration=3", out.getPath()},
                record(new CountDownLatch(0)), app, null, "AUDIO");
        TestHost.idle();
        assertTrue(events.contains("progress 100"));
        // Second to last because finish follows success.
        assertEquals("success", events.get(events.size() - 2));
    }
}
