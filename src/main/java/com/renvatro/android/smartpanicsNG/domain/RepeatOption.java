/*
 * Immutable pairing of a label shown to the user with a repeat delay in minutes, both fixed by the
 * constructor.
 */
package com.renvatro.android.smartpanicsNG.domain;

/** A choice of how often the alarm sound repeats: its label and the delay in minutes. */
public class RepeatOption {
    private final String label;
    private final int delay;

    public RepeatOption(String label, int delay) {
        this.label = label;
        this.delay = delay;
    }

    public String getLabel() { return label; }
    public int getDelay() { return delay; }
}
