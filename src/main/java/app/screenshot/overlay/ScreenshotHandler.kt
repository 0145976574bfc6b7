/*
 * Picks a renderer from stored settings and wraps every render in a busy flag. create maps the
 * rendering mode to one of the ServiceLocator handlers and forces the no-rendering handler
 * whenever recording is marked sensitive. render rejects an empty window list, raises the flag,
 * delegates to the subclass's renderBitmap and lowers the flag even when that throws. isRendering
 * lets other code check the flag.
 */
package app.screenshot.overlay

import android.graphics.Bitmap
import android.view.View
import app.sdk.lib.core.record.capture.screenshot.overlay.ViewRoots.ViewRoot
import app.sdk.services.ServiceLocator
import app.settings.SettingsStore
import app.sdk.lib.core.settings.render.ViewRootsSize
import sensitive.mask.VideoSize
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

abstract class ScreenshotHandler {

    companion object ScreenshotHandlerFactory {

        /**
         * Lives in the companion object, so a single flag is shared by every handler instance.
         */
        private val renderingFlag = AtomicBoolean(false)

        @Throws(Exception::class)
        fun create(): ScreenshotHandler {
            val renderingMode = SettingsStore.getInternalRenderingMode()
            val recordingSettings = SettingsStore.getRecordingSettings()
            // Missing recording settings count as not sensitive.
            val isSensitiveRecording = recordingSettings?.sensitive ?: false
            // Sensitive recording overrides any mode, and any mode value outside the five listed
            // throws, so callers of create must handle that exception.
            val handler: ScreenshotHandler = if (renderingMode == "no_rendering" || isSensitiveRecording) {
                ServiceLocator.noRenderingScreenshotHandler
            } else if (renderingMode == "native") {
                ServiceLocator.nativeScreenshotHandler
            } else if (renderingMode == "blueprint") {
                ServiceLocator.blueprintScreenshotHandler
            } else if (renderingMode == "icon_blueprint") {
                ServiceLocator.iconBlueprintScreenshotHandler
            } else if (renderingMode == "wireframe") {
                ServiceLocator.wireframeScreenshotHandler
            } else {
                throw Exception("Cannot obtain screenshot handler for \"$renderingMode\" rendering mode")
            }
            return handler
        }

        fun isRendering(): Boolean {
            return renderingFlag.get()
        }
    }

    @Throws(Exception::class)
    fun render(
        viewRoots: List<ViewRoot>,
        viewRootsSize: ViewRootsSize,
        optimalVideoSize: VideoSize,
        rootViewsToDraw: BooleanArray,
        blacklistedViews: List<WeakReference<View>>,
        whitelistedViews: List<WeakReference<View>>,
        blacklistedClasses: List<Class<Any>>
    ): Bitmap {
        // The check runs before the flag is set, so a rejected call leaves the flag as it was.
        if (viewRoots.isEmpty()) {
            throw Exception("View roots cannot be empty!")
        }
        renderingFlag.set(true)
        try {
            // The finally block lowers the flag whether renderBitmap returns or throws, so an
            // exception cannot leave it stuck at true.
            return renderBitmap(viewRoots, viewRootsSize, optimalVideoSize, rootViewsToDraw, blacklistedViews, whitelistedViews, blacklistedClasses)
        } finally {
            renderingFlag.set(false)
        }
    }

    abstract fun renderBitmap(
        viewRoots: List<ViewRoot>,
        viewRootsSize: ViewRootsSize,
        optimalVideoSize: VideoSize,
        rootViewsToDraw: BooleanArray,
        blacklistedViews: List<WeakReference<View>>,
        whitelistedViews: List<WeakReference<View>>,
        blacklistedClasses: List<Class<Any>>
    ): Bitmap
}
