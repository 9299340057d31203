/*
 * Holds outbound call rows, an empty list until a reply fills it.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.ArrayList;
import java.util.List;

public class OutboundCallsResponse {
    private List<OutboundCall> rows = new ArrayList<>();

    public List<OutboundCall> getRows() { return rows; }
}
