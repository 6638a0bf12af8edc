package brinomex.audiocutter.ringtonecutter.processing.ffmpeg;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brinomex.audiocutter.ringtonecutter.lib.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

/**
 * Runs the ffmpeg executable, one command at a time. onStart is called on the worker thread; each
 * printed line, the result and onFinish are handed to the main thread, where the callers touch
 * their views.
 */
public class FFmpegManager {
    private static FFmpegManager instance;
    private boolean running = false;
    private volatile Process runningProcess;

    public static synchronized FFmpegManager getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpegManager();
        }
        return instance;
    }

    /**
     * The callers' MediaStore row (uri) and media type are kept up to date by their own callbacks,
     * so they are not needed here.
     */
    public void execute(final String[] command, final FFmpegCallback callback, Context context, Uri uri, String type) throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (running) {
                throw new FFmpegCommandAlreadyRunningException();
            }
            running = true;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                int exitCode = 1;
                try {
                    callback.onStart();
                    List<String> arguments = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
                    arguments.addAll(Arrays.asList(command));
                    Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
                    runningProcess = process;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // ffmpeg ends its progress lines with '\r', which readLine also takes as a line end.
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String message = line;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgress(message);
                            }
                        });
                    }
                    exitCode = process.waitFor();
                } catch (Exception e) {
                    output.append(e);
                } finally {
                    runningProcess = null;
                    synchronized (FFmpegManager.this) {
                        running = false;
                    }
                }
                final boolean success = exitCode == 0;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onSuccess(output.toString());
                        } else {
                            callback.onFailure(output.toString());
                        }
                        callback.onFinish();
                    }
                });
            }
        }, "ffmpeg-runner").start();
    }

    /** Ends the running command, which then reports a failure and finishes. */
    public void killRunningProcess() {
        Process process = runningProcess;
        if (process != null) {
            process.destroy();
        }
    }
}
