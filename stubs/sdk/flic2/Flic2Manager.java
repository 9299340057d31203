// Stand-in for the Flic 2 button SDK: paired buttons and the pairing scan, which finds the buttons set up with addNearbyButton.
package flic2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Each scan pairs at most one button queued by addNearbyButton, later on the main thread: it
 * reports that button, then clears the listener and calls onScanStop, so the next button needs a
 * new scan.
 */
public class Flic2Manager {

    private static final Flic2Manager INSTANCE = new Flic2Manager();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Flic2Button> paired = new ArrayList<>();
    private final List<Flic2Button> nearby = new ArrayList<>();
    private Flic2ScanListener listener;

    public static Flic2Manager getInstance() {
        return INSTANCE;
    }

    public synchronized List<Flic2Button> getPairedButtons() {
        return new ArrayList<>(paired);
    }

    public synchronized void forgetButton(Flic2Button button) {
        paired.remove(button);
    }

    /** Callbacks come later on the main thread, as the SDK's do. */
    public void startScan(Flic2ScanListener listener) {
        this.listener = listener;
        listener.onScanStart();
        main.post(this::pairNext);
    }

    public void stopScan() {
        Flic2ScanListener current = listener;
        listener = null;
        if (current != null) {
            current.onScanStop();
        }
    }

    /** A button within reach, found (and paired) by the current or next scan. */
    public void addNearbyButton(Flic2Button button) {
        nearby.add(button);
        main.post(this::pairNext);
    }

    private void pairNext() {
        Flic2ScanListener current = listener;
        if (current == null || nearby.isEmpty()) {
            return;
        }
        Flic2Button button = nearby.remove(0);
        listener = null;
        if (getPairedButtons().contains(button)) {
            current.onButtonAlreadyConnected(button);
        } else {
            current.onSyncing(button.getAddress());
            synchronized (this) {
                paired.add(button);
            }
            current.onScanResult(0, 0, button);
        }
        current.onScanStop();
    }
}
