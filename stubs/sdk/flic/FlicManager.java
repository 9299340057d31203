// Stand-in for the Flic (1) button SDK: the manager of paired buttons; buttons in reach are set up by a test or the start.
package flic;

import java.util.ArrayList;
import java.util.List;

public class FlicManager {

    private static final FlicManager INSTANCE = new FlicManager();
    final List<FlicButton> paired = new ArrayList<>();
    private final FlicScanWizard scanWizard = new FlicScanWizard(this);

    public static FlicManager getInstance() {
        return INSTANCE;
    }

    public synchronized List<FlicButton> getPairedButtons() {
        return new ArrayList<>(paired);
    }

    public synchronized void forgetButton(FlicButton button) {
        paired.remove(button);
    }

    /** The stand-in's buttons hold no radio link, so there is nothing to drop. */
    public void disconnectAll() {
    }

    public FlicScanWizard getScanWizard() {
        return scanWizard;
    }

    public void stopScan() {
        scanWizard.stop();
    }

    /** A button within reach, found (and paired) by the current or next scan. */
    public void addNearbyButton(FlicButton button) {
        scanWizard.add(button);
    }
}
