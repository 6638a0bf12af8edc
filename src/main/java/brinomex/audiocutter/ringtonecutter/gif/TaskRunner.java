package brinomex.audiocutter.ringtonecutter.gif;

import android.os.AsyncTask;
import android.os.SystemClock;

/**
 * Runs tasks off the main thread on the shared AsyncTask pool. A task waits its delay first.
 */
public class TaskRunner {

    public static void execute(final Task task) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (task.delay > 0) {
                    SystemClock.sleep(task.delay);
                }
                task.execute();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Work for the background pool. The id and serial name the task; all callers pass "".
     */
    public abstract static class Task {
        final String id;
        final long delay;
        final String serial;

        public Task(String id, long delay, String serial) {
            this.id = id;
            this.delay = delay;
            this.serial = serial;
        }

        public abstract void execute();
    }
}
