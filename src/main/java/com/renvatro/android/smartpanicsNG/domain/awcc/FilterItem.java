/*
 * Mutable ticket-state filter: the label and state code are fixed at construction, while the on
 * flag can be changed through setEnabled.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/** A ticket-state filter: its label, the state code it matches, and 1 when on. */
public class FilterItem {
    private String name, state;
    /**
     * Kept as an int rather than a boolean; any value other than 1 counts as off.
     */
    private int enabled;

    public FilterItem(String name, String state, int enabled) {
        this.name = name;
        this.state = state;
        this.enabled = enabled;
    }

    public String getName() { return name; }
    public String getState() { return state; }
    public int getEnabled() { return enabled; }
    public void setEnabled(int enabled) { this.enabled = enabled; }
}
