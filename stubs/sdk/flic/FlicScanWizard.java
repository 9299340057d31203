// Stand-in for the Flic (1) button SDK: the pairing scan, which finds the buttons set up with FlicManager.addNearbyButton.
package flic;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FlicScanWizard {

    public interface Listener {
        void onDiscovered(FlicScanWizard wizard, String bdAddr, int rssi, boolean isPrivateMode, int packetPayload);

        void onScanError(FlicScanWizard wizard, int error);

        void onConnected(FlicScanWizard wizard, String bdAddr);

        void onCompleted(FlicScanWizard wizard, FlicButton button);
    }

    private final FlicManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<FlicButton> nearby = new ArrayList<>();
    private Listener listener;

    FlicScanWizard(FlicManager manager) {
        this.manager = manager;
    }

    /** Callbacks come later on the main thread, as the SDK's do. */
    public void startScan(Listener listener) {
        this.listener = listener;
        main.post(this::pairNext);
    }

    void stop() {
        listener = null;
    }

    void add(FlicButton button) {
        nearby.add(button);
        main.post(this::pairNext);
    }

    private void pairNext() {
        Listener current = listener;
        if (current == null || nearby.isEmpty()) {
            return;
        }
        FlicButton button = nearby.remove(0);
        // The signal strength, private-mode flag and payload passed here are fixed values in this
        // stub, unlike the Flic SDK, which reports what the scan measures.
        current.onDiscovered(this, button.getAddress(), -50, false, 0);
        current.onConnected(this, button.getAddress());
        synchronized (manager) {
            manager.paired.add(button);
        }
        listener = null;
        current.onCompleted(this, button);
    }
}
