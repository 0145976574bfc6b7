/*
 * Produces a plain frame filled with the configured background color at the video size, ignoring
 * every view, visibility and masking argument. renderBitmap hands straight to obtainBitmap, which
 * keeps one bitmap between calls and reuses it while the requested width and height stay the same.
 */
package app.screenshot.overlay

import app.sdk.lib.core.ScreenshotConfig
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import app.sdk.lib.core.record.capture.screenshot.overlay.ViewRoots.ViewRoot
import app.sdk.lib.core.settings.render.ViewRootsSize
import sensitive.mask.VideoSize
import java.lang.ref.WeakReference

class BlankBitmapHandler : ScreenshotHandler() {

    /**
     * Last bitmap handed out; it is replaced, never resized, when the requested dimensions change.
     */
    private var cachedBitmap: Bitmap? = null

    override fun renderBitmap(
        viewRoots: List<ViewRoot>,
        viewRootsSize: ViewRootsSize,
        optimalVideoSize: VideoSize,
        rootViewsToDraw: BooleanArray,
        blacklistedViews: List<WeakReference<View>>,
        whitelistedViews: List<WeakReference<View>>,
        blacklistedClasses: List<Class<Any>>
    ): Bitmap {
        return obtainBitmap(optimalVideoSize)
    }

    private fun obtainBitmap(optimalVideoSize: VideoSize) : Bitmap {
        // Reuse needs both dimensions to match; a cached 720x1280 frame is returned again for a
        // 720x1280 request, while 1080x1920 builds a new one, so callers receive the same instance
        // across calls.
        if (cachedBitmap != null && optimalVideoSize.getWidth() == cachedBitmap?.width && optimalVideoSize.getHeight() == cachedBitmap?.height) {
            return cachedBitmap ?: createBlankBitmap(optimalVideoSize)
        } else {
            cachedBitmap = createBlankBitmap(optimalVideoSize)
        }
        return cachedBitmap ?: createBlankBitmap(optimalVideoSize)
    }

    private fun createBlankBitmap(optimalVideoSize: VideoSize) : Bitmap {
        val bitmap = Bitmap.createBitmap(optimalVideoSize.getWidth(), optimalVideoSize.getHeight(), Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(ScreenshotConfig.style.backgroundColor)
        return bitmap
    }

}
