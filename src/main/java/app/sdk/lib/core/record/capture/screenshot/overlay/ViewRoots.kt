/*
 * Groups the window-root description that the screenshot handlers draw.
 */
package app.sdk.lib.core.record.capture.screenshot.overlay

import android.graphics.Rect
import android.view.View
import android.view.WindowManager

object ViewRoots {

    /**
     * A window's root view, its window layout params and its bounds on screen.
     */
    data class ViewRoot(val view: View, val lp: WindowManager.LayoutParams, val bounds: Rect)
}
