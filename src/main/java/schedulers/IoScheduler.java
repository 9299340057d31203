/*
 * One shared cached thread pool exposed as a ConnectionInfo: each execute() runs the task on an
 * idle thread or a new one, with no cap on their number. The threads are daemons named "io", so
 * they never keep the process alive.
 */
package schedulers;

import connection.ConnectionInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Background threads on which requests and tasks do their network work. */
public class IoScheduler implements ConnectionInfo {

    private static final IoScheduler INSTANCE = new IoScheduler();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "io");
        t.setDaemon(true);
        return t;
    });

    public static IoScheduler get() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable command) {
        pool.execute(command);
    }
}
