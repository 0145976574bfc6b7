package app.screenshot.overlay

import android.app.Activity
import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams
import android.widget.*
import app.sdk.lib.core.ScreenshotConfig.style
import app.sdk.lib.core.record.capture.screenshot.overlay.ViewRoots.ViewRoot
import app.sdk.lib.core.settings.render.ViewRootsSize
import app.sdk.services.ServiceLocator
import app.settings.ContextExtractor
import app.settings.SettingsStore
import app.sync.remote.model.CheckResponse.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import sensitive.mask.SensitiveViewMasker
import sensitive.mask.VideoSize
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class ScreenshotRenderingTest {
    val a by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    val text by lazy { TextView(a).apply { setBackgroundColor(Color.RED) } }
    val button by lazy { Button(a).apply { setBackgroundColor(Color.GREEN) } }
    val image by lazy { ImageView(a).apply { setImageDrawable(ColorDrawable(Color.BLUE)) } }
    val space by lazy { Space(a).apply { visibility = View.VISIBLE } }
    val edit by lazy { EditText(a) }
    private lateinit var root: ViewRoot

    @Before
    fun setUp() {
        ContextExtractor.appContext = RuntimeEnvironment.getApplication()
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(10, 10, 10, 10) }
        listOf(text, button, image, space, edit).forEach { box.addView(it, LinearLayout.LayoutParams(100, 60)) }
        a.setContentView(box)
        shadowOf(Looper.getMainLooper()).idle()
        val decor = a.window.decorView
        root = ViewRoot(decor, LayoutParams(), Rect(0, 0, decor.width, decor.height))
    }

    private fun draw(h: ScreenshotHandler, roots: List<ViewRoot> = listOf(root), black: List<View> = listOf(),
                     white: List<View> = listOf(), classes: List<Class<Any>> = listOf(), video: VideoSize = VideoSize(64, 96)) =
        h.render(roots, ViewRootsSize(root.bounds.width(), root.bounds.height()), video,
            BooleanArray(roots.size) { true }, black.map(::WeakReference), white.map(::WeakReference), classes)

    private fun Bitmap.at(v: View, edge: Boolean = false) = IntArray(2).also(v::getLocationOnScreen)
        .let { getPixel(it[0] + if (edge) 0 else v.width / 2, it[1] + v.height / 2) }

    @Test
    fun createPicksTheModesHandlerUnlessRecordingIsSensitive() {
        mapOf("no_rendering" to ServiceLocator.noRenderingScreenshotHandler, "native" to ServiceLocator.nativeScreenshotHandler,
            "blueprint" to ServiceLocator.blueprintScreenshotHandler, "icon_blueprint" to ServiceLocator.iconBlueprintScreenshotHandler,
            "wireframe" to ServiceLocator.wireframeScreenshotHandler).forEach { (mode, h) ->
            SettingsStore.setInternalRenderingMode(mode)
            assertSame(mode, h, ScreenshotHandler.create())
        }
        SettingsStore.setInternalRenderingMode("x-ray")
        assertThrows(Exception::class.java) { ScreenshotHandler.create() }
        SettingsStore.setSdkSettings(app.sync.remote.model.CheckResponse(true, "v", true, null, RecordingInfo("h", true), null,
            OptionsSettings(false, null, "g", false, null), ApiSettings(true)))
        assertSame(ServiceLocator.noRenderingScreenshotHandler, ScreenshotHandler.create())
    }

    @Test
    fun noRenderingGivesABlankFrameOfTheVideoSize() {
        val b = draw(ServiceLocator.noRenderingScreenshotHandler)
        assertEquals(listOf(64, 96, style.backgroundColor), listOf(b.width, b.height, b.getPixel(63, 95)))
        assertEquals(16, draw(ServiceLocator.noRenderingScreenshotHandler, video = VideoSize(32, 16)).height)
    }

    @Test
    fun nativeDrawsTheViewsAndMasksTheSensitiveOnes() {
        SensitiveViewMasker.color = Color.MAGENTA
        val b = draw(ServiceLocator.nativeScreenshotHandler, black = listOf(text, button), white = listOf(button),
            classes = listOf(EditText::class.java as Class<Any>))
        assertEquals(Color.MAGENTA, b.at(text))
        assertEquals(Color.MAGENTA, b.at(edit))
        assertEquals(Color.GREEN, b.at(button))
        assertEquals(Color.BLUE, b.at(image))
    }

    @Test
    fun blueprintFillsAndOutlinesEachViewButTheSpace() {
        val b = draw(ServiceLocator.blueprintScreenshotHandler)
        assertEquals(style.fillColor, b.at(text))
        assertEquals(style.strokeColor, b.at(text, true))
        assertEquals(style.fillColor, b.at(space, true))
        assertEquals(style.fillColor, b.at(image))
    }

    @Test
    fun iconBlueprintDrawsImagesAsWhiteIcons() {
        val b = draw(ServiceLocator.iconBlueprintScreenshotHandler)
        assertEquals(Color.WHITE, b.at(image))
        assertEquals(style.fillColor, b.at(text))
    }

    @Test
    fun wireframeDrawsOutlinesOnly() {
        val b = draw(ServiceLocator.wireframeScreenshotHandler)
        assertEquals(style.strokeColor, b.at(text, true))
        assertEquals(Color.TRANSPARENT, b.at(text))
    }

    @Test
    fun aRootThatDimsBehindDarkensTheRootsBeforeIt() {
        val dim = LayoutParams().apply { flags = LayoutParams.FLAG_DIM_BEHIND; dimAmount = 0.5f }
        val b = draw(ServiceLocator.blueprintScreenshotHandler, listOf(root, ViewRoot(button, dim, root.bounds)))
        assertEquals(style.fillColor, b.at(button))
        listOf(Color::red, Color::green, Color::blue).forEach { assertEquals(it(style.fillColor) * 128 / 255.0, it(b.at(text)) + 0.0, 2.0) }
    }

    @Test
    fun emptyRootsThrowAndTheFlagIsSetOnlyWhileRendering() {
        var seen = false
        val probe = object : View(a) { override fun onDraw(c: Canvas) { seen = ScreenshotHandler.isRendering() } }
        draw(ServiceLocator.nativeScreenshotHandler, listOf(ViewRoot(probe, LayoutParams(), root.bounds)))
        assertTrue(seen)
        assertFalse(ScreenshotHandler.isRendering())
        text.visibility = View.GONE
        assertThrows(Exception::class.java) { draw(ServiceLocator.blueprintScreenshotHandler, listOf(ViewRoot(text, LayoutParams(), root.bounds))) }
        assertFalse(ScreenshotHandler.isRendering())
        assertThrows(Exception::class.java) { draw(ServiceLocator.wireframeScreenshotHandler, listOf()) }
    }
}
