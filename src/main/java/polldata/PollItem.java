/*
 * Holds one poll to answer: an id, a title defaulting to "", and a date, with getters only.
 */
package polldata;

import java.util.Date;

/** A poll to answer; its page is /handler/EncuestaHTML?Id=id. */
public class PollItem {

    private String id;
    private String title = "";
    private Date date;

    public String getId() { return id; }
    public String getTitle() { return title; }
    public Date getDate() { return date; }
}
