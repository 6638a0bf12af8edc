package brinomex.audiocutter.ringtonecutter.gif;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work onto the main thread after a delay in milliseconds. The id names the post.
 */
public class DelayedRunner {
    public static void post(String id, Runnable runnable, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }
}
