/*
 * Renders a screenshot bitmap sized to viewRootsSize by drawing each selected window root in
 * order. A root that is dimmed first darkens everything drawn so far. Sensitive views are masked
 * only under roots that are ViewGroups. The view lists and classes decide what is sensitive.
 */
package app.screenshot.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import app.sdk.lib.core.record.capture.screenshot.overlay.ViewRoots.ViewRoot
import app.sdk.lib.core.settings.render.ViewRootsSize
import app.sdk.lib.core.settings.view.alpha
import sensitive.mask.SensitiveViewMasker
import sensitive.mask.VideoSize
import java.lang.ref.WeakReference

/**
 * Draws the roots that rootViewsToDraw selects as they draw themselves, then covers the sensitive
 * views, looked up before and after drawing, with SensitiveViewMasker.
 */
class NativeScreenshotHandler : ScreenshotHandler() {

    override fun renderBitmap(
        viewRoots: List<ViewRoot>,
        viewRootsSize: ViewRootsSize,
        optimalVideoSize: VideoSize,
        rootViewsToDraw: BooleanArray,
        blacklistedViews: List<WeakReference<View>>,
        whitelistedViews: List<WeakReference<View>>,
        blacklistedClasses: List<Class<Any>>
    ): Bitmap {
        // One ARGB_8888 bitmap holds all the roots, so later roots are drawn over earlier ones.
        val bitmap = Bitmap.createBitmap(viewRootsSize.width, viewRootsSize.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        viewRoots.forEachIndexed { index, viewRoot ->
            if (!rootViewsToDraw.getOrElse(index) { false }) return@forEachIndexed
            val rootView = viewRoot.view as? ViewGroup
            val before = rootView?.let { SensitiveViewMasker.collectSensitiveViews(it, blacklistedViews, whitelistedViews, blacklistedClasses) }
            // Darkens everything drawn so far with black. For example, dimAmount 0.5 gives an
            // alpha of about 127.
            viewRoot.lp.alpha()?.let { canvas.drawARGB(it.toInt(), 0, 0, 0) }
            // The translate places this root at its screen offset; restore stops the offset from
            // carrying over to the next root.
            canvas.save()
            canvas.translate(viewRoot.bounds.left.toFloat(), viewRoot.bounds.top.toFloat())
            viewRoot.view.draw(canvas)
            canvas.restore()
            // The views are looked up both before and after the draw, and both lists go to the
            // masker.
            if (rootView != null && before != null) {
                val after = SensitiveViewMasker.collectSensitiveViews(rootView, blacklistedViews, whitelistedViews, blacklistedClasses)
                SensitiveViewMasker.drawSensitiveRects(bitmap, before, after)
            }
        }
        return bitmap
    }
}
