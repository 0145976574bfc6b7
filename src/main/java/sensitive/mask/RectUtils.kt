/*
 * Gives a view's on-screen rectangle and the overlap of two rectangles.
 */
package sensitive.mask

import android.graphics.Rect
import android.view.View

object RectUtils {

    /**
     * The overlap of a and b; an empty rect when they do not overlap.
     */
    fun intersect(a: Rect, b: Rect): Rect {
        // Works on a copy because Rect.intersect changes the rect it is called on, which would
        // otherwise alter the caller's a.
        val result = Rect(a)
        return if (result.intersect(b)) result else Rect()
    }

    fun getBounds(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // For example, a view at screen position (10, 20) with size 100 by 50 gives Rect(10, 20,
        // 110, 70).
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }
}
