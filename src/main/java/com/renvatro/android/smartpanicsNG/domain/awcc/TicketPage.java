/*
 * Holds ticket rows, empty until a reply fills them; setRows replaces the whole list.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.ArrayList;
import java.util.List;

/** Reply of /Rest/search/ServTec. */
public class TicketPage {
    private List<Ticket> rows = new ArrayList<>();

    public List<Ticket> getRows() { return rows; }
    public void setRows(List<Ticket> rows) { this.rows = rows; }
}
