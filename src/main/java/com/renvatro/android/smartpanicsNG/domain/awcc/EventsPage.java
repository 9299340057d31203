/*
 * Carries one page of historic events together with the server's total count, and both parts have
 * setters so the whole page can be replaced.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import com.renvatro.android.smartpanicsNG.domain.model.EventItem;

import java.util.ArrayList;
import java.util.List;

/** A page of /Rest/Search/ReporteHistorico: {"total":N,"rows":[…]}. */
public class EventsPage {
    /**
     * Counts all matching events, so its value need not equal rows.size().
     */
    private long total;
    private List<EventItem> rows = new ArrayList<>();

    public long getTotal() { return total; }
    public void setTotal(long total) { this.total = total; }
    public List<EventItem> getRows() { return rows; }
    public void setRows(List<EventItem> rows) { this.rows = rows; }
}
