/*
 * Robolectric tests that check how each screenshot rendering mode turns a list of view roots into
 * a frame bitmap. setUp puts five colored 100x60 widgets in a padded vertical LinearLayout inside
 * a real activity, lets the layout pass run, and wraps the decor view in one ViewRoot that spans
 * its full size. The draw helper passes that root, or others, to a handler's render call together
 * with the sensitive-view lists, and colorAt samples the resulting bitmap at a view's screen
 * position. The tests cover choosing a handler from the stored mode, blank output, native drawing
 * with masking, the blueprint-style modes, dimming and the isRendering flag.
 */
package app.screenshot.overlay

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import app.sdk.lib.core.ScreenshotConfig.style
import app.sdk.lib.core.record.capture.screenshot.overlay.ViewRoots.ViewRoot
import app.sdk.lib.core.settings.render.ViewRootsSize
import app.sdk.services.ServiceLocator
import app.settings.ContextExtractor
import app.settings.SettingsStore
import app.sync.remote.model.CheckResponse
import app.sync.remote.model.CheckResponse.ApiSettings
import app.sync.remote.model.CheckResponse.OptionsSettings
import app.sync.remote.model.CheckResponse.RecordingInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sensitive.mask.SensitiveViewMasker
import sensitive.mask.VideoSize
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class ScreenshotRenderingTest {
    /**
     * The widgets are lazy so they are built only when setUp first lists them, after the activity
     * exists, and they are bound to that activity; JUnit makes a new test instance per test, so
     * every test gets fresh views.
     */
    val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    val text by lazy { TextView(activity).apply { setBackgroundColor(Color.RED) } }
    val button by lazy { Button(activity).apply { setBackgroundColor(Color.GREEN) } }
    val image by lazy { ImageView(activity).apply { setImageDrawable(ColorDrawable(Color.BLUE)) } }
    val space by lazy { Space(activity).apply { visibility = View.VISIBLE } }
    val edit by lazy { EditText(activity) }
    /**
     * Assigned in setUp; its bounds come from the decor size after layout and also set the
     * ViewRootsSize for every draw call.
     */
    private lateinit var root: ViewRoot

    @Before
    fun setUp() {
        ContextExtractor.appContext = RuntimeEnvironment.getApplication()
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(10, 10, 10, 10)
        }
        // Every child gets a fixed 100x60 size, so sampling at a view's centre or left edge lands
        // on known pixels; the 10 px padding shifts them all away from the decor's edge.
        listOf(text, button, image, space, edit).forEach { box.addView(it, LinearLayout.LayoutParams(100, 60)) }
        activity.setContentView(box)
        // Runs the pending main-looper work so the layout pass completes and the decor view has a
        // real width and height before they are read below.
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        root = ViewRoot(decor, LayoutParams(), Rect(0, 0, decor.width, decor.height))
    }

    /**
     * The ViewRootsSize always comes from the setUp root's bounds, even when other roots are
     * passed; one true entry is passed per root, and the black and white lists are wrapped in weak
     * references as render expects.
     */
    private fun draw(handler: ScreenshotHandler, roots: List<ViewRoot> = listOf(root), black: List<View> = listOf(),
                     white: List<View> = listOf(), classes: List<Class<Any>> = listOf(), video: VideoSize = VideoSize(64, 96)) =
        handler.render(roots, ViewRootsSize(root.bounds.width(), root.bounds.height()), video,
            BooleanArray(roots.size) { true }, black.map(::WeakReference), white.map(::WeakReference), classes)

    /**
     * Reads the pixel at the view's screen coordinates, so it only makes sense for frames in
     * screen pixels; for example, a view at screen (10,10) that is 100x60 is sampled at (60,40),
     * or at (10,40) with leftEdge.
     */
    private fun Bitmap.colorAt(view: View, leftEdge: Boolean = false) = IntArray(2).also(view::getLocationOnScreen)
        .let { getPixel(it[0] + if (leftEdge) 0 else view.width / 2, it[1] + view.height / 2) }

    @Test
    fun createPicksTheModesHandlerUnlessRecordingIsSensitive() {
        // assertSame checks that create returns the very singleton held by ServiceLocator for each
        // mode string, not just a handler of the same type.
        mapOf("no_rendering" to ServiceLocator.noRenderingScreenshotHandler, "native" to ServiceLocator.nativeScreenshotHandler,
            "blueprint" to ServiceLocator.blueprintScreenshotHandler, "icon_blueprint" to ServiceLocator.iconBlueprintScreenshotHandler,
            "wireframe" to ServiceLocator.wireframeScreenshotHandler).forEach { (mode, handler) ->
            SettingsStore.setInternalRenderingMode(mode)
            assertSame(mode, handler, ScreenshotHandler.create())
        }
        // A mode string outside the five known ones makes create throw.
        SettingsStore.setInternalRenderingMode("x-ray")
        assertThrows(Exception::class.java) { ScreenshotHandler.create() }
        // With the recording flag in RecordingInfo set to true, create returns the no-rendering
        // handler instead of throwing, even though an unknown mode is still stored.
        SettingsStore.setSdkSettings(CheckResponse(true, "v", true, null, RecordingInfo("h", true), null,
            OptionsSettings(false, null, "g", false, null), ApiSettings(true)))
        assertSame(ServiceLocator.noRenderingScreenshotHandler, ScreenshotHandler.create())
    }

    @Test
    fun noRenderingGivesABlankFrameOfTheVideoSize() {
        val frame = draw(ServiceLocator.noRenderingScreenshotHandler)
        // The frame takes the video size, not the screen size, and its bottom-right pixel (63,95)
        // is the style background.
        assertEquals(listOf(64, 96, style.backgroundColor), listOf(frame.width, frame.height, frame.getPixel(63, 95)))
        // A 32x16 video gives a frame 16 high, so the height follows the VideoSize argument.
        assertEquals(16, draw(ServiceLocator.noRenderingScreenshotHandler, video = VideoSize(32, 16)).height)
    }

    @Test
    fun nativeDrawsTheViewsAndMasksTheSensitiveOnes() {
        // The mask colour is global state on the masker; magenta differs from every widget colour,
        // so any magenta pixel can only come from a mask.
        SensitiveViewMasker.color = Color.MAGENTA
        // The button is on both the black list and the white list, and EditText is masked by
        // class; the assertions show that the white list wins, that text and the EditText are
        // masked, and that the image is drawn as is.
        val frame = draw(ServiceLocator.nativeScreenshotHandler, black = listOf(text, button), white = listOf(button),
            classes = listOf(EditText::class.java as Class<Any>))
        assertEquals(Color.MAGENTA, frame.colorAt(text))
        assertEquals(Color.MAGENTA, frame.colorAt(edit))
        assertEquals(Color.GREEN, frame.colorAt(button))
        assertEquals(Color.BLUE, frame.colorAt(image))
    }

    @Test
    fun blueprintFillsAndOutlinesEachViewButTheSpace() {
        val frame = draw(ServiceLocator.blueprintScreenshotHandler)
        // Blueprint fills the inside of each view and strokes its edge, so the centre and the
        // left-edge samples of the same view differ.
        assertEquals(style.fillColor, frame.colorAt(text))
        assertEquals(style.strokeColor, frame.colorAt(text, leftEdge = true))
        // At the Space's left edge the pixel is fill colour, not stroke colour, so no outline is
        // drawn for it.
        assertEquals(style.fillColor, frame.colorAt(space, leftEdge = true))
        assertEquals(style.fillColor, frame.colorAt(image))
    }

    @Test
    fun iconBlueprintDrawsImagesAsWhiteIcons() {
        val frame = draw(ServiceLocator.iconBlueprintScreenshotHandler)
        // In icon-blueprint mode an image view's centre becomes white, while other views keep the
        // blueprint fill.
        assertEquals(Color.WHITE, frame.colorAt(image))
        assertEquals(style.fillColor, frame.colorAt(text))
    }

    @Test
    fun wireframeDrawsOutlinesOnly() {
        val frame = draw(ServiceLocator.wireframeScreenshotHandler)
        assertEquals(style.strokeColor, frame.colorAt(text, leftEdge = true))
        // The centre stays transparent, so wireframe draws strokes but no fill.
        assertEquals(Color.TRANSPARENT, frame.colorAt(text))
    }

    @Test
    fun aRootThatDimsBehindDarkensTheRootsBeforeIt() {
        val dim = LayoutParams().apply {
            flags = LayoutParams.FLAG_DIM_BEHIND
            dimAmount = 0.5f
        }
        // The second root is the button with dim flags and the same bounds; the root listed before
        // it should be darkened, while the button itself is drawn undimmed on top.
        val frame = draw(ServiceLocator.blueprintScreenshotHandler, listOf(root, ViewRoot(button, dim, root.bounds)))
        assertEquals(style.fillColor, frame.colorAt(button))
        // Each colour channel of the dimmed fill must be within 2 of the channel × 128/255 (128 is
        // 0.5 × 255 rounded); for example, a channel of 200 must come out between 98.4 and 102.4.
        listOf(Color::red, Color::green, Color::blue).forEach { assertEquals(it(style.fillColor) * 128 / 255.0, it(frame.colorAt(text)) + 0.0, 2.0) }
    }

    @Test
    fun emptyRootsThrowAndTheFlagIsSetOnlyWhileRendering() {
        var seen = false
        // The probe records the flag from inside its own onDraw, so the flag is seen only while a
        // render is drawing it.
        val probe = object : View(activity) { override fun onDraw(canvas: Canvas) { seen = ScreenshotHandler.isRendering() } }
        draw(ServiceLocator.nativeScreenshotHandler, listOf(ViewRoot(probe, LayoutParams(), root.bounds)))
        assertTrue(seen)
        assertFalse(ScreenshotHandler.isRendering())
        // With its only view GONE, the root has nothing to draw; the render must throw and must
        // still leave the flag cleared afterwards.
        text.visibility = View.GONE
        assertThrows(Exception::class.java) { draw(ServiceLocator.blueprintScreenshotHandler, listOf(ViewRoot(text, LayoutParams(), root.bounds))) }
        assertFalse(ScreenshotHandler.isRendering())
        // An empty list of roots also makes render throw.
        assertThrows(Exception::class.java) { draw(ServiceLocator.wireframeScreenshotHandler, listOf()) }
    }
}
