// Stand-in for the Flic 2 button SDK: callbacks of a pairing scan.
package flic2;

/**
 * Callbacks a pairing scan reports to.
 */
public interface Flic2ScanListener {

    void onScanStart();

    void onScanStop();

    /** result 0: the button is paired. */
    void onScanResult(int result, int message, Flic2Button button);

    void onButtonAlreadyConnected(Flic2Button button);

    void onSyncing(String address);
}
