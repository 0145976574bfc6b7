/*
 * Bundles a gravity value with a Rect, and equality compares both fields.
 */
package app.render.session

import android.graphics.Rect

data class CompoundDrawableMetrics(
    val gravity: Int,
    val compoundRect: Rect
)
