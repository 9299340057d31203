/*
 * Holds the dealer's account rows, an empty list until a reply fills it.
 */
package com.renvatro.android.smartpanicsNG.domain.model.accounts;

import java.util.ArrayList;
import java.util.List;

public class AccountsResponse {
    private List<Account> rows = new ArrayList<>();

    public List<Account> getRows() { return rows; }
}
