/*
 * Immutable vehicle-state value that holds only a name, set once by the constructor.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/** A vehicle state the vehicle list can be filtered by (moving, stopped, old, alarm). */
public class EstadoMovil {
    private final String name;

    public EstadoMovil(String name) { this.name = name; }

    public String getName() { return name; }
}
