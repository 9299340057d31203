/*
 * Holds only the Bluetooth address of one scan result, fixed at construction.
 */
package beacons;

/** A Bluetooth beacon found by a scan. */
public class Beacon {
    private final String address;

    public Beacon(String address) { this.address = address; }

    public String getAddress() { return address; }
}
