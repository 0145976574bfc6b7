/*
 * Base for renderers that paint on an empty canvas the size of all view roots instead of copying
 * pixels. renderBitmap walks the windows in list order, dims the canvas by each window's layout
 * alpha, then has the subclass draw that window's rendering roots, so later windows paint over
 * earlier ones. The video size, the root flags and the view and class lists go unused here.
 */
package app.screenshot.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import app.sdk.lib.core.record.capture.screenshot.overlay.ViewRoots.ViewRoot
import app.sdk.lib.core.settings.view.ViewDrawables
import app.sdk.lib.core.settings.view.alpha
import app.sdk.lib.core.settings.render.RenderingRoot
import app.sdk.lib.core.settings.render.ViewFilter
import app.sdk.lib.core.settings.render.ViewRootsSize
import sensitive.mask.VideoSize
import java.lang.ref.WeakReference

abstract class OverlayHandler : ScreenshotHandler() {

    override fun renderBitmap(
        viewRoots: List<ViewRoot>,
        viewRootsSize: ViewRootsSize,
        optimalVideoSize: VideoSize,
        rootViewsToDraw: BooleanArray,
        blacklistedViews: List<WeakReference<View>>,
        whitelistedViews: List<WeakReference<View>>,
        blacklistedClasses: List<Class<Any>>
    ): Bitmap {
        // The new bitmap starts fully transparent, so every pixel comes from the draws below.
        val blankBitmap = Bitmap.createBitmap(
            viewRootsSize.width,
            viewRootsSize.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(blankBitmap)
        viewRoots.forEachIndexed { index, viewRoot ->
            drawRootBackground(viewRoot, canvas)
            drawOverlay(
                blankBitmap,
                canvas,
                index,
                ViewDrawables.renderingRoots(viewRoot.view, createFilter())
            )
        }
        return blankBitmap
    }

    private fun drawRootBackground(viewRoot: ViewRoot, canvas: Canvas) {
        // A window whose params give no alpha adds no dimming. Otherwise a black wash covers the
        // whole canvas; a value of 128 darkens everything drawn so far by about half.
        val alpha = viewRoot.lp.alpha()
        if (alpha != null) {
            val colorAlpha = alpha.toInt()
            canvas.drawARGB(colorAlpha, 0, 0, 0)
        }
    }

    /**
     * index is the window's position in viewRoots, so 0 marks the first window.
     */
    abstract fun drawOverlay(bitmap: Bitmap, canvas: Canvas, index: Int, renderingList: List<RenderingRoot>)

    abstract fun createFilter(): ViewFilter
}
