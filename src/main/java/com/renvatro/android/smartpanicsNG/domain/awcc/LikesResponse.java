/*
 * Holds like rows, so callers can loop over them without a null check when the reply has none.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.ArrayList;
import java.util.List;

/** Reply of /Rest/eventosinformados; a new one holds no rows. */
public class LikesResponse {
    private List<LikeRecord> rows = new ArrayList<>();

    public List<LikeRecord> getRows() { return rows; }
}
