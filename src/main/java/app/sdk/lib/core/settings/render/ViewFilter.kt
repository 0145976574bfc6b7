/*
 * Lets each rendering mode choose which views are skipped and which get icons.
 */
package app.sdk.lib.core.settings.render

import android.view.View

/**
 * Tells ViewDrawables which views a rendering mode leaves out (Space) and which draw an icon.
 */
interface ViewFilter {
    fun isSpace(view: View): Boolean

    fun isIconTarget(view: View): Boolean
}
