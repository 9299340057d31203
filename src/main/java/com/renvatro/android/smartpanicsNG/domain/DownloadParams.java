/*
 * Holds one download job as immutable values fixed by the constructor; callers read back only the
 * source URL and the target local path.
 */
package com.renvatro.android.smartpanicsNG.domain;

/** One file to download: from url into localPath. */
public class DownloadParams {
    private final String name, localPath, url;
    private final int type;

    public DownloadParams(String name, String localPath, String url, int type) {
        this.name = name;
        this.localPath = localPath;
        this.url = url;
        this.type = type;
    }

    public String getLocalPath() { return localPath; }
    public String getUrl() { return url; }
}
