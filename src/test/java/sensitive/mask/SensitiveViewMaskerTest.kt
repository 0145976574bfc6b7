package sensitive.mask

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import app.sdk.lib.core.record.capture.screenshot.overlay.ViewRoots.ViewRoot
import app.sdk.lib.core.settings.render.ViewRootsSize
import app.settings.ContextExtractor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference
import sensitive.mask.SensitiveViewMasker.ViewMapKey as Key

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-port-mdpi")
class SensitiveViewMaskerTest {
    private val masker = SensitiveViewMasker

    @Before
    fun setUp() {
        ContextExtractor.appContext = RuntimeEnvironment.getApplication()
    }

    private fun <T : View> ViewGroup.put(v: T, x: Int, y: Int, w: Int, h: Int): T =
        v.also { addView(it, FrameLayout.LayoutParams(w, h).apply { leftMargin = x; topMargin = y }) }

    @Test
    fun collectsSensitiveViewsOnScreenAndMasksThem() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        activity.setContentView(root)
        val a = root.put(View(activity), 10, 20, 50, 40)
        val clip = root.put(FrameLayout(activity), 20, 100, 100, 100)
        clip.put(EditText(activity), 5, 5, 30, 30)
        val open = root.put(FrameLayout(activity).apply { clipChildren = false }, 150, 100, 120, 120)
        val e = open.put(EditText(activity), 10, 10, 40, 20)
        val white = open.put(EditText(activity), 60, 10, 40, 20)
        val hidden = root.put(FrameLayout(activity).apply { visibility = View.INVISIBLE }, 0, 300, 50, 50)
        val hiddenChild = hidden.put(View(activity), 0, 0, 10, 10)
        root.put(EditText(activity).apply { visibility = View.GONE }, 0, 400, 10, 10)
        activity.window.decorView.run { measure(0, 0); layout(0, 0, 360, 800) }
        val o = IntArray(2).also { root.getLocationOnScreen(it) }
        fun r(x: Int, y: Int, w: Int, h: Int) = Rect(o[0] + x, o[1] + y, o[0] + x + w, o[1] + y + h)

        val refs = listOf(a, clip, open, hiddenChild).map { WeakReference(it) }
        val pre = masker.collectSensitiveViews(root, refs, listOf(WeakReference(white)), listOf(EditText::class.java))
        val expected = mapOf(Key(a) to r(10, 20, 50, 40), Key(clip) to r(20, 100, 100, 100),
            Key(open) to r(150, 100, 120, 120), Key(e) to r(160, 110, 40, 20))
        assertEquals(expected, pre)

        val frame = Bitmap.createBitmap(360, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val other = View(activity)
        val after = mapOf(Key(a) to r(30, 20, 50, 40), Key(other) to r(0, 500, 20, 20))
        assertSame(frame, masker.drawSensitiveRects(frame, pre - Key(open) - Key(e), after))
        fun px(x: Int, y: Int) = frame.getPixel(o[0] + x, o[1] + y)
        listOf(30 to 20, 59 to 59, 20 to 100, 119 to 199, 0 to 500, 19 to 519).forEach { (x, y) ->
            assertEquals("$x,$y", Color.BLACK, px(x, y))
        }
        listOf(10 to 20, 29 to 50, 79 to 59, 160 to 110, 20 to 520, 5 to 5).forEach { (x, y) ->
            assertEquals("$x,$y", Color.WHITE, px(x, y))
        }
    }

    @Test
    fun rotatesMeasuresAndFitsTheVideo() {
        val frame = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.RED) }
        listOf(0, 180).forEach { assertSame(frame, masker.rotateFrame(frame, it)) }
        val (r90, r270) = listOf(90, 270).map { masker.rotateFrame(frame, it) }
        assertEquals(listOf(2, 4, 2, 4), listOf(r90.width, r90.height, r270.width, r270.height))
        assertEquals(Color.RED, r90.getPixel(1, 0))
        assertEquals(Color.RED, r270.getPixel(0, 3))

        val roots = listOf(Rect(0, 0, 360, 800), Rect(10, 50, 300, 900))
            .map { ViewRoot(View(RuntimeEnvironment.getApplication()), WindowManager.LayoutParams(), it) }
        assertEquals(ViewRootsSize(360, 900), masker.measureViewRoots(roots))

        val max = VideoSize(324, 720)
        assertEquals(VideoSize(320, 720), masker.fitVideoSize(max, 0, ViewRootsSize(1080, 2400)))
        assertEquals(VideoSize(320, 720), masker.fitVideoSize(max, 90, ViewRootsSize(2400, 1080)))
        assertEquals(VideoSize(160, 720), masker.fitVideoSize(max, 270, ViewRootsSize(2400, 540)))
        assertEquals(VideoSize(336, 336), masker.fitVideoSize(VideoSize(335, 720), 0, ViewRootsSize(1000, 1000)))
    }

    @Test
    fun maxVideoSizeFollowsTheScreenAndOrientation() {
        RuntimeEnvironment.setQualifiers("w360dp-h800dp-port-xxhdpi")
        assertEquals(VideoSize(324, 720), masker.getMaxVideoSize())
        RuntimeEnvironment.setQualifiers("w800dp-h360dp-land-mdpi")
        assertEquals(VideoSize(180, 400), masker.getMaxVideoSize())
    }
}
