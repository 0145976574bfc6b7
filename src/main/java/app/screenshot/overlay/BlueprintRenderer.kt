/*
 * Draws a wireframe mock of each window: a backdrop over the first rendering root's bounds, then a
 * filled, outlined rectangle for each rendering root, and optionally a white-tinted icon centered
 * in widgets of recognized types. OverlayHandler supplies the bitmap and canvas and calls
 * drawOverlay once per window, passing the roots it built with the filter from createFilter. The
 * paints are built lazily from ScreenshotConfig.style on first use, so style changes made after
 * that are not picked up.
 */
package app.screenshot.overlay

import app.sdk.lib.core.ScreenshotConfig
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CalendarView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.Space
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.VideoView
import app.sdk.lib.core.settings.view.DrawableTint
import app.sdk.lib.core.settings.view.ViewDrawables
import app.sdk.lib.core.settings.render.RenderingRoot
import app.sdk.lib.core.settings.render.ViewFilter
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * drawIcons turns the centered widget icons on or off; the rectangles are drawn either way.
 */
class BlueprintRenderer internal constructor(private val drawIcons: Boolean) : OverlayHandler() {

    private val viewStrokePaint: Paint by lazy {
        Paint().apply {
            color = ScreenshotConfig.style.strokeColor
            style = Paint.Style.STROKE
            strokeWidth = ScreenshotConfig.style.strokeWidth
        }
    }

    private val viewFillPaint: Paint by lazy {
        Paint().apply {
            color = ScreenshotConfig.style.fillColor
            style = Paint.Style.FILL
        }
    }

    /**
     * Same fill as viewFillPaint plus a black shadow with zero offset, so it spreads evenly around
     * the shape.
     */
    private val viewFillShadowPaint: Paint by lazy {
        Paint().apply {
            color = ScreenshotConfig.style.fillColor
            style = Paint.Style.FILL
            setShadowLayer(ScreenshotConfig.style.shadowRadius, 0f, 0f, Color.BLACK)
        }
    }

    override fun drawOverlay(
        bitmap: Bitmap,
        canvas: Canvas,
        viewRootPosition: Int,
        renderingList: List<RenderingRoot>
    ) {
        // first() throws on an empty list, so every call needs at least one rendering root.
        val dimBounds = renderingList.first().bounds
        // The first window gets a flat fill, and each later window gets the shadowed fill so it
        // stands out from the windows beneath.
        val dimPaint = if (viewRootPosition == 0) {
            viewFillPaint
        } else {
            viewFillShadowPaint
        }
        canvas.drawRect(dimBounds, dimPaint)

        renderingList.forEach { rendering ->
            val rect = rendering.bounds
            // The fill goes first and the stroke second, so the outline stays visible on top.
            canvas.drawRect(rect, viewFillPaint)
            canvas.drawRect(rect, viewStrokePaint)
            if (drawIcons) {
                if (isIconTarget(rendering.view)) {
                    val drawable = ViewDrawables.drawableOf(rendering.view)
                    // The icon is a size-by-size square centered in the view's rect; with iconSize
                    // 48 and a rect of 0,0 to 200,100, iconBound becomes 76,26 to 124,74.
                    val size = ScreenshotConfig.style.iconSize.toInt()
                    val iconBound = Rect()
                    Gravity.apply(Gravity.CENTER, size, size, rect, iconBound)
                    // If drawableOf returns null, no icon is drawn for this view.
                    drawable?.run {
                        bounds = iconBound
                        DrawableTint.tint(this, Color.WHITE)
                        draw(canvas)
                    }
                }
            }
        }
    }

    override fun createFilter(): ViewFilter {
        return SpaceExclusionFilter(this)
    }

    private fun isIconTarget(view: View): Boolean {
        return try {
            // The is-checks also match subclasses, and any class whose simple name contains
            // "AdView" or "MapView" is matched by name. A Throwable raised during these checks
            // yields false instead of propagating.
            view is WebView || view is Button || view is TextView || view is ImageView || view is EditText || view is Switch ||
                    view is DatePicker || view is TimePicker || view is ProgressBar || view is VideoView || view is TextureView ||
                    view is SurfaceView || view is CalendarView || view is RatingBar || view is ImageButton || view is Spinner ||
                    view.javaClass.simpleName.contains("AdView") || view.javaClass.simpleName.contains("MapView") ||
                    view is FloatingActionButton || view is Chip || view is ChipGroup
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Filter handed to ViewDrawables.renderingRoots: it reports only Space views as spaces and
     * uses the renderer's own icon test, so collection and drawing agree on icon targets.
     */
    private class SpaceExclusionFilter(private val owner: BlueprintRenderer) : ViewFilter {

        override fun isSpace(view: View): Boolean {
            return view is Space
        }

        override fun isIconTarget(view: View): Boolean {
            return owner.isIconTarget(view)
        }
    }
}
