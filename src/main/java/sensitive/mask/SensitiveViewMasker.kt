/*
 * Sizes recorded video frames and covers sensitive views in captured frames. collectSensitiveViews
 * walks a view tree and records bounds keyed by view, or by WebView plus region index.
 * drawSensitiveRects then paints those bounds onto a frame, merging the maps taken before and
 * after drawing, using one shared paint whose color follows the color property. getMaxVideoSize
 * gives an upper bound from screen size and orientation. measureViewRoots and fitVideoSize shrink
 * that bound to the view roots' aspect ratio, snapped down to multiples of 16, and rotateFrame
 * turns frames for 90 or 270 degree rotation.
 */
package sensitive.mask

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.sdk.lib.core.record.capture.screenshot.overlay.ViewRoots.ViewRoot
import app.sdk.services.ServiceLocator
import app.settings.DeviceUtils
import app.settings.Logger
import app.settings.SizeFormatter
import app.settings.WebViewUtils
import app.sdk.lib.core.settings.render.ViewRootsSize
import app.sdk.lib.core.settings.view.ViewDrawables
import java.lang.ref.WeakReference

object SensitiveViewMasker {
    /**
     * Log lines from this object carry VideoSize's simple class name as their tag.
     */
    val TAG = VideoSize::class.java.simpleName
    private val sensitiveViewPaint by lazy { Paint().apply { color = this@SensitiveViewMasker.color } }
    var color: Int = Color.BLACK
        set(value) {
            // The paint is updated before the field. On a first access the lazy initializer reads
            // the old color, and this line then overwrites it, so paint and field end up equal.
            sensitiveViewPaint.color = value
            field = value
        }

    fun getMaxVideoSize(): VideoSize {
        val screen = ServiceLocator.screenLifecycleHandler
        // Both branches fix the height at getMaxDimension() and scale the width by a screen ratio.
        // With a 1080x2400 screen and a 720 cap, case 0 gives 1080/2400 = 0.45, so 324x720. The
        // other branch gives 2400/1080 ≈ 2.22, so 1600x720.
        val videoSize = when (DeviceUtils.Orientation.getOrientation()) {
            0 -> {
                val screenWidth = screen.getSize()!!.x
                val screenHeight = screen.getSize()!!.y
                val scaleFactor = screenWidth.toFloat() / screenHeight
                VideoSize((getMaxDimension() * scaleFactor).toInt(), getMaxDimension())
            }
            else -> {
                val screenWidth = screen.getSize()!!.x
                val screenHeight = screen.getSize()!!.y
                val scaleFactor = screenHeight.toFloat() / screenWidth
                VideoSize((getMaxDimension() * scaleFactor).toInt(), getMaxDimension())
            }
        }
        Logger.log(-1, TAG, "Max video size: ${SizeFormatter.format(videoSize)}")
        return videoSize
    }

    private fun getMaxDimension(): Int {
        val screen = DeviceUtils.getMaxScreenDimension()
        // This is half the largest screen dimension, capped at 720; 2400 gives min(1200, 720) =
        // 720.
        return minOf(screen / 2, 720)
    }

    /**
     * Draws rectangles over the sensitive views.
     */
    @JvmStatic
    fun drawSensitiveRects(
            frame: Bitmap,
            preDrawSensitiveViews: Map<ViewMapKey, Rect>,
            afterDrawSensitiveViews: Map<ViewMapKey, Rect>
    ): Bitmap {
        val canvas = Canvas(frame)

        // A key found in both maps contributes only the intersection of its two rects. A key found
        // in one map contributes that rect unchanged, so a view that moved between the two
        // captures is still covered where it was seen alone.
        val fixedViews = ArrayList<ViewMapKey>()
        val fixedRects = ArrayList<Rect>()
        for (preView in preDrawSensitiveViews) {
            for (afterView in afterDrawSensitiveViews) {
                if (preView.key == afterView.key) {
                    val rect = RectUtils.intersect(preView.value, afterView.value)
                    fixedRects.add(rect)
                    fixedViews.add(preView.key)
                }
            }
        }

        // The lookups are linear scans of fixedViews, so this costs the product of the map sizes.
        for (preView in preDrawSensitiveViews) {
            val fixed = fixedViews.find { preView.key == it }
            if (fixed == null) {
                // Present only before drawing
                fixedRects.add(preView.value)
            }
        }

        for (afterView in afterDrawSensitiveViews) {
            val fixed = fixedViews.find { afterView.key == it }
            if (fixed == null) {
                // Present only after drawing
                fixedRects.add(afterView.value)
            }
        }

        for (rect in fixedRects) {
            canvas.drawRect(rect, sensitiveViewPaint)
        }

        // The rectangles are drawn into the passed bitmap itself, and the same instance is
        // returned.
        return frame
    }

    @JvmStatic
    fun collectSensitiveViews(
        rootView: ViewGroup,
        blacklistedViews: List<WeakReference<View>>,
        whitelistedViews: List<WeakReference<View>>,
        blacklistedClasses: List<Class<*>>
    ): Map<ViewMapKey, Rect> {
        val map = mutableMapOf<ViewMapKey, Rect>()
        collectViewsInto(rootView, blacklistedViews, whitelistedViews, blacklistedClasses, map)
        // The caller receives a read-only copy of the accumulated map.
        return map.toMap()
    }

    private fun collectViewsInto(
        rootView: ViewGroup,
        blacklistedViews: List<WeakReference<View>>,
        whitelistedViews: List<WeakReference<View>>,
        blacklistedClasses: List<Class<*>>,
        map: MutableMap<ViewMapKey, Rect>
    ) {
        val children = (0 until rootView.childCount).map { rootView.getChildAt(it) }
        for (view in children) {
            // A view that is not drawable is skipped together with its whole subtree.
            if (!ViewDrawables.isDrawable(view)) {
                continue
            }
            if (ViewDrawables.isSensitive(view, blacklistedViews, whitelistedViews, blacklistedClasses)) {
                map[ViewMapKey(view)] = RectUtils.getBounds(view)
                // clipChildren is read only on API 18 and above. Below that, isClipping is false,
                // so the children of sensitive groups are still visited.
                val isClipping = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (view is ViewGroup) && view.clipChildren
                if (isClipping) {
                    // Children of a sensitive view group that clips them are not checked separately
                    continue
                }
            } else if (view is WebView) {
                // A non-sensitive WebView contributes one entry per region, keyed by index.
                // Because WebView is a ViewGroup, its children are then visited as well.
                val rects = WebViewUtils.WebViewRects.getRects(view)
                for ((index, rect) in rects.withIndex()) {
                    map[ViewMapKey(view, index)] = rect
                }
            }
            // This recursion also covers sensitive groups that do not clip their children.
            if (view is ViewGroup) {
                collectViewsInto(view, blacklistedViews, whitelistedViews, blacklistedClasses, map)
            }
        }
    }

    fun rotateFrame(frame: Bitmap, screenRotation: Int): Bitmap {
        var result = frame

        // Only 90 and 270 create a new rotated bitmap. Every other value returns the input frame
        // itself.
        when (screenRotation) {
            90, 270 -> {
                val matrix = Matrix()
                matrix.postRotate(screenRotation.toFloat())
                result = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
            }
        }
        return result
    }

    fun measureViewRoots(viewRoots: List<ViewRoot>): ViewRootsSize {
        // An empty list yields Int.MIN_VALUE for both values. Only the right and bottom edges
        // count, so a root placed away from the origin still widens the result.
        var maxRight = Int.MIN_VALUE
        var maxBottom = Int.MIN_VALUE
        for (viewRoot in viewRoots) {
            if (viewRoot.bounds.right > maxRight) {
                maxRight = viewRoot.bounds.right
            }
            if (viewRoot.bounds.bottom > maxBottom) {
                maxBottom = viewRoot.bounds.bottom
            }
        }
        return ViewRootsSize(maxRight, maxBottom)
    }

    fun fitVideoSize(maxVideoSize: VideoSize, screenRotation: Int, viewRootsSize: ViewRootsSize): VideoSize {
        // For 90 or 270 the ratio is inverted to match a frame that rotateFrame will turn.
        val viewRootsScaleFactor = when (screenRotation) {
            90, 270 -> {
                viewRootsSize.height.toFloat() / viewRootsSize.width
            }
            else -> {
                viewRootsSize.width.toFloat() / viewRootsSize.height
            }
        }
        val videoSizeScaleFactor = maxVideoSize.getWidth().toFloat() / maxVideoSize.getHeight()

        val scaledVideoWidth: Int
        val scaledVideoHeight: Int
        // The side that limits the fit keeps its maximum, and the other side is derived from the
        // roots' ratio. A 324x720 bound against 1080x2400 roots gives equal ratios of 0.45, so the
        // else branch yields 324x720, which alignSize turns into 320x720.
        if (videoSizeScaleFactor > viewRootsScaleFactor) {
            scaledVideoWidth = (maxVideoSize.getHeight() * viewRootsScaleFactor).toInt()
            scaledVideoHeight = maxVideoSize.getHeight()
        } else {
            scaledVideoWidth = maxVideoSize.getWidth()
            scaledVideoHeight = (maxVideoSize.getWidth() / viewRootsScaleFactor).toInt()
        }
        return alignSize(scaledVideoWidth, scaledVideoHeight)
    }

    private fun alignSize(width: Int, height: Int): VideoSize {
        // The % 2 == 1 check matches only positive odd values.
        val alignedWidth = if (width % 2 == 1) { // round up to an even number
            width + 1
        } else {
            width
        }
        val alignedHeight = if (height % 2 == 1) { // round up to an even number
            height + 1
        } else {
            height
        }

        // Ensure width and height are divisible by 16
        return VideoSize(alignedWidth - (alignedWidth % 16), alignedHeight - (alignedHeight % 16))
    }


    /**
     * A sensitive view has index null, while a WebView region has its index, so one WebView can
     * hold several entries.
     */
    data class ViewMapKey(
        val view: View,
        val index: Int? = null
    )
}
