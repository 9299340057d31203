/*
 * Copies a device's account id and user id once at construction, so later changes to that Device
 * do not show through; both values are read back unchanged.
 */
package com.renvatro.android.smartpanicsNG.domain;

/** The ids and image name of a device's user, from which its picture URL is built. */
public class UserImage {
    private final String accountId, userId;

    public UserImage(Device device) {
        accountId = device.getUsuiIdCuenta();
        userId = device.getUsuiId();
    }

    public String getAccountId() { return accountId; }
    public String getUserId() { return userId; }
}
