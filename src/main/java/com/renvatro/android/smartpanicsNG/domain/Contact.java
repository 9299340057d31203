/*
 * Immutable name and number pair, fixed at construction and read back through the getters.
 */
package com.renvatro.android.smartpanicsNG.domain;

/** A phone contact that receives the alarm SMS. */
public class Contact {
    private final String name, number;

    public Contact(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() { return name; }
    public String getNumber() { return number; }
}
