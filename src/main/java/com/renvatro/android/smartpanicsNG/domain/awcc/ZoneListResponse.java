/*
 * Holds the zone rows, an empty list until a reply fills it.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.ArrayList;
import java.util.List;

/** Reply of /Rest/Zona/. */
public class ZoneListResponse {
    private List<Zone> rows = new ArrayList<>();

    public List<Zone> getRows() { return rows; }
}
