/*
 * Immutable holder for the three delayed-alarm values given at construction; the getters return
 * them unchanged.
 */
package com.renvatro.android.smartpanicsNG.domain;

/** Delayed-alarm settings: delay in minutes (hours * 60 + minutes), sound name, background flag (1 = on). */
public class AlarmSettings {

    private final int secons;
    private final String sound;
    private final int background;

    public AlarmSettings(int secons, String sound, int background) {
        this.secons = secons;
        this.sound = sound;
        this.background = background;
    }

    public int getSecons() { return secons; }
    public String getSound() { return sound; }
    public int getBackground() { return background; }
}
