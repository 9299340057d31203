/*
 * Holds a media item's type and address, with getters only, so nothing here ever changes them.
 */
package media;

/** A picture ("JPG"), video ("MP4") or audio ("MP3") attached to an event. */
public class MediaItem {
    private String type, url;

    public String getType() { return type; }
    public String getUrl() { return url; }
}
