/*
 * A single shared Executor that posts every command to the main looper's queue. Commands therefore
 * run later on the main thread in the order they were posted, never inline, even when execute is
 * called from the main thread.
 */
package executors;

import android.os.Handler;
import android.os.Looper;

import connection.ConnectionInfo;

/** Runs results on the main thread, where callbacks may touch views. */
public class ExecutorProvider implements ConnectionInfo {

    private static final ExecutorProvider INSTANCE = new ExecutorProvider();

    public static ExecutorProvider get() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable command) {
        new Handler(Looper.getMainLooper()).post(command);
    }
}
