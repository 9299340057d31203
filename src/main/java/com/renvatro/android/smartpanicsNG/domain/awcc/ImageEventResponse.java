/*
 * Wraps the event-image rows; the list stays empty until a reply supplies rows.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.ArrayList;
import java.util.List;

/** Reply of /rest/search/AWCC_ImagenesDeEventos. */
public class ImageEventResponse {
    private List<ImageEvent> rows = new ArrayList<>();

    public List<ImageEvent> getRows() { return rows; }
}
