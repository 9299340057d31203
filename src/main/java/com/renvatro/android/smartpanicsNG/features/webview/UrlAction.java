/*
 * Splits link handling into two steps: prepare receives the link and returns the action, then
 * share performs it.
 */
package com.renvatro.android.smartpanicsNG.features.webview;

import android.content.Context;

/** What a special link in a web page does: prepared with the link, then run. */
public interface UrlAction {

    UrlAction prepare(String url);

    /** Returns false when the action did not run, so the web view handles the link itself. */
    boolean share(Context context);
}
