/*
 * Pairs a View with its full and visible rectangles as one value.
 */
package app.render.session

import android.graphics.Rect
import android.view.View

data class RenderingListItem(
    val fullViewRect: Rect,
    val visibleViewRect: Rect,
    val view: View
)
