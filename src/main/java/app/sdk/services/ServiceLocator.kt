/*
 * Holds the process-wide instances of the SDK's recording, tracking, screenshot, session and
 * network services. Each is built on first read by a small factory object passed to Kotlin's lazy,
 * so every later read returns that same object. Factories that need other services fetch them
 * through this object's getters, so a first read can build a chain: the tracker pulls in the
 * session handler, which pulls in visitor utilities, and the video capture handler pulls in the
 * screen lifecycle handler and five screenshot handlers. Crash and ANR handlers also reach into
 * NetworkLocator for its JSON handler. The @JvmStatic functions at the end give Java callers
 * static access to some of these instances.
 */
package app.sdk.services

import com.recorder.sdk.core.SdkApi
import app.sdk.analytics.CacheHandler
import app.sdk.analytics.SessionHandler
import app.connectivity.NetworkMonitor
import app.anr.ANRTrackingHandler
import app.anr.CrashTrackingHandler
import app.tracking.TrackingHandler
import com.recorder.sdk.core.analytics.identify.IdentifyHandler
import com.recorder.sdk.core.analytics.video.handlers.ApplicationTimeInfoHandler
import com.recorder.sdk.core.analytics.video.handlers.ScreenLifecycleHandler
import com.recorder.sdk.core.analytics.video.handlers.VideoCaptureHandler
import app.screenshot.overlay.BlueprintRenderer
import app.screenshot.overlay.NativeScreenshotHandler
import app.screenshot.overlay.BlankBitmapHandler
import app.screenshot.overlay.WireframeScreenshotHandler
import app.recording.upload.RecordingUploader
import app.recording.upload.SessionStarter
import app.network.intercept.NetworkInterceptor
import app.settings.VisitorUtils

internal object ServiceLocator {

    /**
     * Each field holds a Lazy whose default synchronized mode lets concurrent first reads build
     * only one instance; nothing in this object resets or replaces a value once it is built.
     */
    private val sdkApiLazy = lazy(SdkApiFactory)

    private val recorderApiHandlerLazy = lazy(RecorderApiHandlerFactory)
    private val uploadApiHandlerLazy = lazy(UploadApiHandlerFactory)

    private val crashTrackingHandlerLazy = lazy(CrashTrackingHandlerFactory)
    private val anrTrackingHandlerLazy = lazy(AnrTrackingHandlerFactory)

    private val trackerLazy = lazy(TrackerFactory)

    private val screenLifecycleHandlerLazy = lazy(ScreenLifecycleHandlerFactory)

    private val videoCaptureHandlerLazy = lazy(VideoCaptureHandlerFactory)

    private val noRenderingScreenshotHandlerLazy = lazy(NoRenderingScreenshotHandlerFactory)
    private val nativeScreenshotHandlerLazy = lazy(NativeScreenshotHandlerFactory)
    private val blueprintScreenshotHandlerLazy = lazy(BlueprintScreenshotHandlerFactory)
    private val iconBlueprintScreenshotHandlerLazy = lazy(IconBlueprintScreenshotHandlerFactory)
    private val wireframeScreenshotHandlerLazy = lazy(WireframeScreenshotHandlerFactory)

    private val applicationTimeInfoHandlerLazy = lazy(ApplicationTimeInfoHandlerFactory)

    private val sessionHandlerLazy = lazy(SessionHandlerFactory)
    private val cacheHandlerLazy = lazy(CacheHandlerFactory)
    private val identifyHandlerLazy = lazy(IdentifyHandlerFactory)

    private val visitorUtilsLazy = lazy(VisitorUtilsFactory)

    private val interceptHandlerLazy = lazy(InterceptHandlerFactory)

    private val connectionTrackingHandlerLazy = lazy(ConnectionTrackingHandlerFactory)

    /////////////// factories

    val sdkApi get() = sdkApiLazy.value

    private object SdkApiFactory : () -> SdkApi {
        override fun invoke() = SdkApi()
    }

    val recorderApiHandler get() = recorderApiHandlerLazy.value

    private object RecorderApiHandlerFactory : () -> SessionStarter {
        override fun invoke() = SessionStarter()
    }

    val uploadApiHandler get() = uploadApiHandlerLazy.value

    private object UploadApiHandlerFactory : () -> RecordingUploader {
        override fun invoke() = RecordingUploader()
    }

    val crashTrackingHandler get() = crashTrackingHandlerLazy.value

    private object CrashTrackingHandlerFactory : () -> CrashTrackingHandler {
        /**
         * Creating the crash handler first builds, or reuses, the session starter and recording
         * uploader, so it shares those instances with the ANR handler and with any caller of the
         * recorderApiHandler and uploadApiHandler getters.
         */
        override fun invoke() = CrashTrackingHandler(recorderApiHandler, uploadApiHandler, NetworkLocator.jsonConversionHandler)
    }

    internal val anrTrackingHandler get() = anrTrackingHandlerLazy.value

    private object AnrTrackingHandlerFactory : () -> ANRTrackingHandler {
        /**
         * Takes the same three dependencies as the crash handler, so both work through one session
         * starter, one uploader and one JSON handler.
         */
        override fun invoke() = ANRTrackingHandler(recorderApiHandler, uploadApiHandler, NetworkLocator.jsonConversionHandler)
    }

    val tracker get() = trackerLazy.value

    private object TrackerFactory : () -> TrackingHandler {
        override fun invoke(): TrackingHandler {
            // Reading tracker therefore also creates the session handler and, through it,
            // visitorUtils, if they do not exist yet.
            return TrackingHandler(sessionHandler)
        }
    }

    /**
     * Exposed directly and also injected into the video capture handler, so outside callers and
     * the capture handler see one instance.
     */
    val screenLifecycleHandler get() = screenLifecycleHandlerLazy.value

    private object ScreenLifecycleHandlerFactory : () -> ScreenLifecycleHandler {
        override fun invoke() = ScreenLifecycleHandler()
    }

    val videoCaptureHandler get() = videoCaptureHandlerLazy.value

    private object VideoCaptureHandlerFactory : () -> VideoCaptureHandler {
        override fun invoke(): VideoCaptureHandler {
            // Argument order matters: the constructor receives the blank, native, plain blueprint,
            // icon blueprint and wireframe handlers in that sequence, and swapping the two
            // blueprint arguments would still compile because both have the same type.
            return VideoCaptureHandler(
                screenLifecycleHandler,
                noRenderingScreenshotHandler,
                nativeScreenshotHandler,
                blueprintScreenshotHandler,
                iconBlueprintScreenshotHandler,
                wireframeScreenshotHandler)
        }
    }

    val noRenderingScreenshotHandler get() = noRenderingScreenshotHandlerLazy.value

    private object NoRenderingScreenshotHandlerFactory : () -> BlankBitmapHandler {
        override fun invoke() = BlankBitmapHandler()
    }

    val nativeScreenshotHandler get() = nativeScreenshotHandlerLazy.value

    private object NativeScreenshotHandlerFactory : () -> NativeScreenshotHandler {
        override fun invoke() = NativeScreenshotHandler()
    }

    val blueprintScreenshotHandler get() = blueprintScreenshotHandlerLazy.value

    private object BlueprintScreenshotHandlerFactory : () -> BlueprintRenderer {
        /**
         * The two blueprint entries are separate BlueprintRenderer instances that differ only in
         * drawIcons, false here and true in the icon factory, so they are never one shared object.
         */
        override fun invoke() = BlueprintRenderer(drawIcons = false)
    }

    val iconBlueprintScreenshotHandler get() = iconBlueprintScreenshotHandlerLazy.value

    private object IconBlueprintScreenshotHandlerFactory : () -> BlueprintRenderer {
        override fun invoke() = BlueprintRenderer(drawIcons = true)
    }

    val wireframeScreenshotHandler get() = wireframeScreenshotHandlerLazy.value

    private object WireframeScreenshotHandlerFactory : () -> WireframeScreenshotHandler {
        override fun invoke() = WireframeScreenshotHandler()
    }

    val applicationTimeInfoHandler get() = applicationTimeInfoHandlerLazy.value

    private object ApplicationTimeInfoHandlerFactory : () -> ApplicationTimeInfoHandler {
        override fun invoke() = ApplicationTimeInfoHandler()
    }

    val sessionHandler get() = sessionHandlerLazy.value

    private object SessionHandlerFactory : () -> SessionHandler {
        /**
         * Receives the same VisitorUtils instance that visitorUtils and sharedVisitorUtils return.
         */
        override fun invoke() = SessionHandler(visitorUtils)
    }

    val cacheHandler get() = cacheHandlerLazy.value

    private object CacheHandlerFactory : () -> CacheHandler {
        override fun invoke() = CacheHandler()
    }

    val identifyHandler get() = identifyHandlerLazy.value

    private object IdentifyHandlerFactory : () -> IdentifyHandler {
        override fun invoke() = IdentifyHandler()
    }

    val visitorUtils get() = visitorUtilsLazy.value

    private object VisitorUtilsFactory : () -> VisitorUtils {
        override fun invoke() = VisitorUtils()
    }

    val interceptHandler get() = interceptHandlerLazy.value

    private object InterceptHandlerFactory : () -> NetworkInterceptor {
        override fun invoke() = NetworkInterceptor()
    }

    /**
     * Built without dependencies, so a first read does no other setup in this object.
     */
    val connectionTrackingHandler get() = connectionTrackingHandlerLazy.value

    private object ConnectionTrackingHandlerFactory : () -> NetworkMonitor {
        override fun invoke() = NetworkMonitor()
    }

    /**
     * Annotated so Java code can call these as static methods instead of going through INSTANCE;
     * each function just returns the matching lazy getter, so Java and Kotlin callers get the same
     * object.
     */
    @JvmStatic
    fun sharedSdkApi() = sdkApi

    @JvmStatic
    fun sharedRecorderApiHandler() = recorderApiHandler

    @JvmStatic
    fun sharedTracker() = tracker

    @JvmStatic
    fun sharedUploadApiHandler() = uploadApiHandler

    @JvmStatic
    fun sharedScreenLifecycleHandler() = screenLifecycleHandler

    @JvmStatic
    fun sharedVideoCaptureHandler() = videoCaptureHandler

    @JvmStatic
    fun sharedSessionHandler() = sessionHandler

    @JvmStatic
    fun sharedVisitorUtils() = visitorUtils

    @JvmStatic
    fun sharedCacheHandler() = cacheHandler

    @JvmStatic
    fun sharedConnectionTrackingHandler() = connectionTrackingHandler
}
