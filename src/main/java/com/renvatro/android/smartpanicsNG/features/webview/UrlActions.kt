/*
 * Chooses a link's action by its prefix alone; every other link gets one shared action whose
 * prepare returns itself and whose share reports false.
 */
package com.renvatro.android.smartpanicsNG.features.webview

import android.content.Context

/** Picks what a link in a web page does: `share://<text>` opens the share sheet, any other link is left to the web view. */
object UrlActions {
    private val none = object : UrlAction {
        override fun prepare(url: String): UrlAction = this
        override fun share(context: Context): Boolean = false
    }

    fun forUrl(url: String): UrlAction = if (url.startsWith("share://")) ShareUrlHandler() else none
}
