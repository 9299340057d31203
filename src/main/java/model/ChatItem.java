/*
 * Holds an inbox message, read-only apart from the selection mark that the list keeps for itself.
 */
package model;

/** An inbox message; selected is the list's own mark. */
public class ChatItem {
    private String id, name = "", title, date;
    private boolean read;
    /**
     * transient keeps this mark out of serialization, so it is never read from or written with the
     * message data.
     */
    private transient boolean selected;

    public String getId() { return id; }
    /**
     * Gives "" when the name is null.
     */
    public String getName() { return name == null ? "" : name; }
    public String getTitle() { return title; }
    public String getDate() { return date; }
    public boolean isRead() { return read; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
