/*
 * Kotlin extension shorthands that forward to the ViewUtils show and hide helpers.
 */
package extensions

import android.view.View
import ui.ViewUtils

fun View.show() = ViewUtils.show(this)

fun View.hide() = ViewUtils.hide(this)
