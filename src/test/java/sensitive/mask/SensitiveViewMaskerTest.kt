/*
 * Robolectric tests for SensitiveViewMasker's geometry: collecting the screen rectangles of
 * sensitive views, painting them onto a frame, rotating frames, measuring roots and sizing the
 * video. The class-level qualifiers give a 360x800 dp portrait screen at mdpi, so dp and px are
 * equal and the layout sizes below are exact pixels. Views are placed with margins inside
 * FrameLayouts, and screenRect converts positions relative to the content root into screen
 * coordinates by adding the root's on-screen origin.
 */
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
import sensitive.mask.SensitiveViewMasker.ViewMapKey
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-port-mdpi")
class SensitiveViewMaskerTest {
    /**
     * The masker is a singleton object; this alias only shortens the calls.
     */
    private val masker = SensitiveViewMasker

    @Before
    fun setUp() {
        ContextExtractor.appContext = RuntimeEnvironment.getApplication()
    }

    /**
     * Places the child at (x,y) through FrameLayout margins and returns it with its own type, so a
     * call can both add a view and keep it in a variable.
     */
    private fun <T : View> ViewGroup.addAt(view: T, x: Int, y: Int, width: Int, height: Int): T =
        view.also {
            addView(it, FrameLayout.LayoutParams(width, height).apply {
                leftMargin = x
                topMargin = y
            })
        }

    @Test
    fun collectsSensitiveViewsOnScreenAndMasksThem() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        activity.setContentView(root)
        val plain = root.addAt(View(activity), 10, 20, 50, 40)
        val clip = root.addAt(FrameLayout(activity), 20, 100, 100, 100)
        // This EditText sits inside clip, which clips its children by default; it gets no entry of
        // its own, unlike the EditText inside open.
        clip.addAt(EditText(activity), 5, 5, 30, 30)
        // open does not clip its children, so its EditText child is collected separately from open
        // itself.
        val open = root.addAt(FrameLayout(activity).apply { clipChildren = false }, 150, 100, 120, 120)
        val edit = open.addAt(EditText(activity), 10, 10, 40, 20)
        // This EditText matches the class list but is white-listed, so it is left out.
        val white = open.addAt(EditText(activity), 60, 10, 40, 20)
        // hiddenChild is listed, yet its parent is INVISIBLE, so it is not collected; the GONE
        // EditText below is skipped too.
        val hidden = root.addAt(FrameLayout(activity).apply { visibility = View.INVISIBLE }, 0, 300, 50, 50)
        val hiddenChild = hidden.addAt(View(activity), 0, 0, 10, 10)
        root.addAt(EditText(activity).apply { visibility = View.GONE }, 0, 400, 10, 10)
        // Measures and lays out the decor by hand at the screen size, so positions are final
        // without a looper pass.
        activity.window.decorView.run {
            measure(0, 0)
            layout(0, 0, 360, 800)
        }
        val origin = IntArray(2).also { root.getLocationOnScreen(it) }
        fun screenRect(x: Int, y: Int, width: Int, height: Int) =
            Rect(origin[0] + x, origin[1] + y, origin[0] + x + width, origin[1] + y + height)

        val refs = listOf(plain, clip, open, hiddenChild).map { WeakReference(it) }
        val preDraw = masker.collectSensitiveViews(root, refs, listOf(WeakReference(white)), listOf(EditText::class.java))
        // edit's rectangle is open's origin plus its own margins: (150+10, 100+10) = (160,110),
        // size 40x20.
        val expected = mapOf(ViewMapKey(plain) to screenRect(10, 20, 50, 40), ViewMapKey(clip) to screenRect(20, 100, 100, 100),
            ViewMapKey(open) to screenRect(150, 100, 120, 120), ViewMapKey(edit) to screenRect(160, 110, 40, 20))
        assertEquals(expected, preDraw)

        val frame = Bitmap.createBitmap(360, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val other = View(activity)
        // Here plain has moved from x=10 to x=30, and other is a view that was not collected
        // before the draw.
        val afterDraw = mapOf(ViewMapKey(plain) to screenRect(30, 20, 50, 40), ViewMapKey(other) to screenRect(0, 500, 20, 20))
        // The rectangles are drawn onto the frame passed in, and that same bitmap is returned;
        // open and edit are dropped from the pre-draw map.
        assertSame(frame, masker.drawSensitiveRects(frame, preDraw - ViewMapKey(open) - ViewMapKey(edit), afterDraw))
        fun pixel(x: Int, y: Int) = frame.getPixel(origin[0] + x, origin[1] + y)
        // For plain, which is in both maps, only the overlap of x 10..60 and x 30..80 is painted,
        // so (30,20) and (59,59) are black. clip, only in the pre-draw map, and other, only in the
        // after-draw map, are painted over their whole rectangles.
        listOf(30 to 20, 59 to 59, 20 to 100, 119 to 199, 0 to 500, 19 to 519).forEach { (x, y) ->
            assertEquals("$x,$y", Color.BLACK, pixel(x, y))
        }
        // (10,20) and (29,50) lie only in plain's old rectangle and (79,59) only in its new one,
        // so they stay white; edit was removed, and (20,520) lies just past other's exclusive
        // bottom edge.
        listOf(10 to 20, 29 to 50, 79 to 59, 160 to 110, 20 to 520, 5 to 5).forEach { (x, y) ->
            assertEquals("$x,$y", Color.WHITE, pixel(x, y))
        }
    }

    @Test
    fun rotatesMeasuresAndFitsTheVideo() {
        // A 4x2 frame with a single red pixel at the top left, to trace where it goes.
        val frame = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.RED) }
        // Rotations of 0 and 180 give back the same instance, so no copy is made for them.
        listOf(0, 180).forEach { assertSame(frame, masker.rotateFrame(frame, it)) }
        val (rotated90, rotated270) = listOf(90, 270).map { masker.rotateFrame(frame, it) }
        assertEquals(listOf(2, 4, 2, 4), listOf(rotated90.width, rotated90.height, rotated270.width, rotated270.height))
        // At 90 the top-left pixel moves to the top right, (1,0), and at 270 it moves to the
        // bottom left, (0,3), on the 2x4 result.
        assertEquals(Color.RED, rotated90.getPixel(1, 0))
        assertEquals(Color.RED, rotated270.getPixel(0, 3))

        val roots = listOf(Rect(0, 0, 360, 800), Rect(10, 50, 300, 900))
            .map { ViewRoot(View(RuntimeEnvironment.getApplication()), WindowManager.LayoutParams(), it) }
        // The size covers every root's bounds: the rightmost edge is 360 and the lowest is 900, so
        // the result is 360x900.
        assertEquals(ViewRootsSize(360, 900), masker.measureViewRoots(roots))

        val max = VideoSize(324, 720)
        // 1080x2400 scaled by 720/2400 = 0.3 gives 324x720, and each side ends on the multiple of
        // 16 nearest the scaled value, so 324 becomes 320.
        assertEquals(VideoSize(320, 720), masker.fitVideoSize(max, 0, ViewRootsSize(1080, 2400)))
        // At 90 and 270 the root size is treated as swapped, so 2400x540 becomes 540x2400, scales
        // to 162x720 and ends as 160x720.
        assertEquals(VideoSize(320, 720), masker.fitVideoSize(max, 90, ViewRootsSize(2400, 1080)))
        assertEquals(VideoSize(160, 720), masker.fitVideoSize(max, 270, ViewRootsSize(2400, 540)))
        // Here the width limits the size, giving 335x335, and the nearest multiple of 16 is 336,
        // just over the 335 maximum.
        assertEquals(VideoSize(336, 336), masker.fitVideoSize(VideoSize(335, 720), 0, ViewRootsSize(1000, 1000)))
    }

    @Test
    fun maxVideoSizeFollowsTheScreenAndOrientation() {
        RuntimeEnvironment.setQualifiers("w360dp-h800dp-port-xxhdpi")
        // The qualifiers change for each call, and at xxhdpi the 360x800 dp screen is 1080x2400
        // px.
        assertEquals(VideoSize(324, 720), masker.getMaxVideoSize())
        RuntimeEnvironment.setQualifiers("w800dp-h360dp-land-mdpi")
        // At mdpi in landscape the screen is 800x360 px, yet the result still has the shorter side
        // as its width.
        assertEquals(VideoSize(180, 400), masker.getMaxVideoSize())
    }
}
