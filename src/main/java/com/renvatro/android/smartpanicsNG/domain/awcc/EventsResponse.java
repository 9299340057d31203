/*
 * Holds nearby-event rows, an empty list until a reply fills it.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.ArrayList;
import java.util.List;

public class EventsResponse {
    private List<EventRecord> rows = new ArrayList<>();

    public List<EventRecord> getRows() { return rows; }
}
