/*
 * Holds the pending-polls reply: a count and the list of polls. The list starts empty, so the
 * getter never returns null unless the list is set to null.
 */
package polldata;

import java.util.ArrayList;

/** Pending polls of this phone: {"count":N,"items":[...]}. */
public class EnrollmentResponse {

    private int count;
    private ArrayList<PollItem> items = new ArrayList<>();

    public int getCount() { return count; }
    public ArrayList<PollItem> getItems() { return items; }
}
