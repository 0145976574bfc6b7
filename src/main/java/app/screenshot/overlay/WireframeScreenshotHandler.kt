/*
 * Draws a wireframe overlay: a stroke rectangle at each rendering root's bounds. Its filter leaves
 * out Space views and never draws icons.
 */
package app.screenshot.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.Space
import app.sdk.lib.core.ScreenshotConfig
import app.sdk.lib.core.settings.render.RenderingRoot
import app.sdk.lib.core.settings.render.ViewFilter

/**
 * Draws only the outline of each view.
 */
class WireframeScreenshotHandler : OverlayHandler() {

    /**
     * Lazy, so ScreenshotConfig's style is read at the first draw and then reused.
     */
    private val strokePaint: Paint by lazy {
        Paint().apply {
            color = ScreenshotConfig.style.strokeColor
            style = Paint.Style.STROKE
            strokeWidth = ScreenshotConfig.style.strokeWidth
        }
    }

    override fun drawOverlay(bitmap: Bitmap, canvas: Canvas, index: Int, renderingList: List<RenderingRoot>) {
        // Only the canvas and the list are used; the bitmap and index play no part.
        renderingList.forEach { canvas.drawRect(it.bounds, strokePaint) }
    }

    override fun createFilter(): ViewFilter = OutlineFilter

    /**
     * Space views are excluded from the rendering roots, and no view counts as an icon target.
     */
    private object OutlineFilter : ViewFilter {
        override fun isSpace(view: View) = view is Space

        override fun isIconTarget(view: View) = false
    }
}
