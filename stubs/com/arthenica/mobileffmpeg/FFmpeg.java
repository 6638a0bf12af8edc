// Stand-in for mobile-ffmpeg's FFmpeg (not served, and its Android binaries cannot run here): runs the
// machine's ffmpeg on the given arguments (with -nostdin: the library's ffmpeg has no console to ask
// on) in a thread named "ffmpeg-<id>", and reports the exit code on the main thread.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong executionIds = new AtomicLong(3000);

    public static long executeAsync(final String[] arguments, final ExecuteCallback executeCallback) {
        final long executionId = executionIds.incrementAndGet();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
                command.addAll(Arrays.asList(arguments));
                int returnCode;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true)
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                    returnCode = process.waitFor();
                } catch (Exception e) {
                    Log.e("mobile-ffmpeg", "ffmpeg did not run", e);
                    returnCode = 1;
                }
                final int code = returnCode;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        executeCallback.apply(executionId, code);
                    }
                });
            }
        }, "ffmpeg-" + executionId);
        thread.start();
        return executionId;
    }
}
