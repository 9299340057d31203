/*
 * Each bag records its own callbacks. dispose moves them into one process-wide set, and isDisposed
 * reports whether a callback is in that set.
 */
package disposables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/** Collects the callbacks of a screen; once disposed they receive nothing more. */
public class DisposableBag {

    /**
     * Weak keys let collected callbacks drop out of the set. Membership is decided by equals and
     * hashCode, and the synchronized wrapper allows access from any thread.
     */
    private static final Set<Object> DISPOSED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private final List<Object> items = new ArrayList<>();

    public static boolean isDisposed(Object callback) {
        return DISPOSED.contains(callback);
    }

    public synchronized void add(Object callback) {
        items.add(callback);
    }

    public synchronized void dispose() {
        DISPOSED.addAll(items);
        // Clearing the list starts a fresh batch. Callbacks added after a dispose are marked only
        // by the next dispose call.
        items.clear();
    }
}
