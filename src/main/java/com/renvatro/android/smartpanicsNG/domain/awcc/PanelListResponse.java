/*
 * Holds the account's panel rows, an empty list until a reply fills it.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.ArrayList;
import java.util.List;

/** Reply of /Rest/panel/. */
public class PanelListResponse {
    private List<PanelDetail> rows = new ArrayList<>();

    public List<PanelDetail> getRows() { return rows; }
}
