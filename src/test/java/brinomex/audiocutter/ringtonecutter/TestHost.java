/*
 * Plays the device around the app in Robolectric tests. host sets up permissions, mounted storage,
 * the provider for the media authority, the settings app-op and fresh singletons, and moves
 * AsyncTask work onto real threads that it counts. audio and video make real media files with the
 * ffmpeg and ffprobe command-line tools, which must be on the PATH. scan then registers each file
 * as a media row and with the shadow player and retriever. startMain and mainController launch
 * MainActivity with CV_FIRST_TIME_INTRO set to false, and idle waits for the background work to
 * end.
 */
package brinomex.audiocutter.ringtonecutter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.utils.MediaRepository;
import host.media.MediaStoreProvider;

/** The host's part: what the phone (and its user) would do around the app. */
public class TestHost {
    /**
     * Tasks handed to the AsyncTask executor and not yet finished; idle waits for this to reach
     * zero.
     */
    private static final AtomicInteger pending = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Seconds since the epoch, as the date_added column holds them; scan pre-increments it, so
     * each new row is one second later than the last and no two rows share a value.
     */
    private static long dateAdded = System.currentTimeMillis() / 1000;

    /** Grants storage, mounts it, registers the media-store stand-in and counts background tasks. */
    public static void host() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the authority "media", the one MediaStore URIs use, so the app's
        // resolver queries and scan's inserts reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Until the user allows it in Settings, the app may not modify system settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Each test is a fresh app process: the app's singletons start empty.
        ReflectionHelpers.setStaticField(MediaRepository.class, "instance", null);
        // EventBus.getDefault builds a new bus when this field is null, so subscribers left over
        // from an earlier test get no events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the task is queued, so idle cannot see zero between submission and
            // start; the finally decrements even if the task throws.
            pending.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
    }

    /** The user allows "modify system settings" for the app in Settings. */
    public static void grantWriteSettings() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** name: a file name under /Music, or a path under the storage root (e.g. "CV_Editor/audio/a.mp3"). */
    public static File audio(String name, int seconds) {
        // The lavfi sine source gives a 440 Hz tone of the given length, encoded as MP3 at 32
        // kbit/s.
        File file = place(name, Environment.DIRECTORY_MUSIC);
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "libmp3lame", "-b:a", "32k",
                file.getPath());
        scan(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, "audio/mpeg");
        return file;
    }

    /** name: a file name under /Movies, or a path under the storage root (e.g. "CV_Editor/video/a.mp4"). */
    public static File video(String name, int seconds) {
        File file = place(name, Environment.DIRECTORY_MOVIES);
        // A 160x120 test pattern at 10 frames per second plus the same tone, as H.264 and AAC;
        // -shortest stops at the shorter stream so both end together.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:v", "libx264", "-preset",
                "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "32k", "-shortest", file.getPath());
        scan(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, "video/mp4");
        return file;
    }

    private static File place(String name, String directory) {
        // A slash selects the storage root: "CV_Editor/audio/a.mp3" becomes
        // <root>/CV_Editor/audio/a.mp3, while "a.mp3" with DIRECTORY_MUSIC becomes
        // <root>/Music/a.mp3.
        return name.contains("/") ? new File(Environment.getExternalStorageDirectory(), name)
                : new File(Environment.getExternalStoragePublicDirectory(directory), name);
    }

    /** The row the phone's scanner would add, and the duration its decoders would report. */
    private static void scan(Uri table, File file, String mimeType) {
        long duration = lengthMs(file);
        // The title is the name before its last dot, so "clip.mp4" gives "clip"; a name without a
        // dot makes lastIndexOf return -1 and substring throw.
        String title = file.getName().substring(0, file.getName().lastIndexOf('.'));
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", file.getName());
        values.put("title", title);
        values.put("title_key", title.toLowerCase());
        values.put("artist", "<unknown>");
        values.put("album", "Music");
        values.put("duration", duration);
        values.put("_size", file.length());
        values.put("mime_type", mimeType);
        values.put("date_added", ++dateAdded);
        values.put("is_music", mimeType.startsWith("audio") ? 1 : 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
        // The shadow player and metadata retriever learn this path's ffprobe-measured duration, so
        // the app's playback and duration reads for the file return it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(duration));
    }

    public static MainActivity startMain() {
        return startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** As startMain(), launched with the given Intent (e.g. the notification's extras). */
    public static MainActivity startMain(Intent intent) {
        // commit writes synchronously, so the value is stored before setup runs the activity's
        // create, start and resume.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("CV_FIRST_TIME_INTRO", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** As startMain(), keeping the controller, so a test can send the app to the background and back. */
    public static ActivityController<MainActivity> mainController() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("CV_FIRST_TIME_INTRO", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs the main looper until the background tasks and ffmpeg threads are done (at most ~60 s). */
    public static void idle() {
        // Up to 6000 rounds with a 10 ms sleep, about 60 s. Each round first runs whatever is
        // posted to the main looper, such as callbacks queued by finished tasks. If the limit is
        // reached, it returns without error.
        for (int i = 0; i < 6000; i++) {
            ShadowLooper.idleMainLooper();
            if (pending.get() == 0 && !ffmpegRunning() && shadowOf(Looper.getMainLooper()).isIdle()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static boolean ffmpegRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("ffmpeg") && thread.isAlive()) return true;
        }
        return false;
    }

    public static long lengthMs(File file) {
        String out = run(Arrays.asList("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                file.getPath()));
        // ffprobe prints the container duration in seconds, e.g. "2.040000", which becomes 2040 ms
        // after rounding.
        return Math.round(Double.parseDouble(out.trim()) * 1000);
    }

    private static void ffmpeg(String... args) {
        // -v error limits output to errors and -y overwrites an existing file without asking; the
        // last argument is taken as the output path, whose folders are made first.
        List<String> command = new java.util.ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        new File(args[args.length - 1]).getParentFile().mkdirs();
        run(command);
    }

    private static String run(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            StringBuilder out = new StringBuilder();
            // Output is read to the end before waitFor, so a chatty process cannot block on a full
            // pipe; stderr is merged in, so a failure message ends up in the exception.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) out.append(line).append('\n');
            }
            if (process.waitFor() != 0) throw new IllegalStateException(command + " failed: " + out);
            return out.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
