/*
 * Holds recorded call rows, an empty list until a reply fills it.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.ArrayList;
import java.util.List;

public class RecordedCallsResponse {
    private List<RecordedCall> rows = new ArrayList<>();

    public List<RecordedCall> getRows() { return rows; }
}
