package connection;

import java.util.concurrent.Executor;

/** Common type of the two executors handed to background tasks: the work thread and the callback thread. */
public interface ConnectionInfo extends Executor {
}
