package app.sdk.lib.core.settings.render

import android.graphics.Rect
import android.view.View

/**
 * A view to draw and its bounds on screen.
 */
data class RenderingRoot(val bounds: Rect, val view: View)
