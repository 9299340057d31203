/*
 * Reads two fields of the account reply, the name and the phone; both stay null when the reply
 * lacks them.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/** Reply of /rest/cuenta/{id}. */
public class AccountDetails {
    private String accountName, telefono;

    public String getAccountName() { return accountName; }
    public String getTelefono() { return telefono; }
}
