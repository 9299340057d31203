// Stand-in for the Flic 2 button SDK: helper the app calls when a scan has stopped.
package flic2;

public class Flic2ListenerUtils {

    /** The stand-in keeps no per-scan state, so a stopped scan leaves nothing to release. */
    public static void onStopped(Flic2ScanListener listener) {
    }
}
