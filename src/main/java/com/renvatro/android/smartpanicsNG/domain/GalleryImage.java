/*
 * Carries one gallery picture as immutable values set once by the constructor; only the file path
 * is exposed for reading.
 */
package com.renvatro.android.smartpanicsNG.domain;

/** A picture of the phone's gallery. */
public class GalleryImage {
    private final String title, path;
    private final long dateTaken;

    public GalleryImage(String title, String path, long dateTaken) {
        this.title = title;
        this.path = path;
        this.dateTaken = dateTaken;
    }

    public String getPath() { return path; }
}
