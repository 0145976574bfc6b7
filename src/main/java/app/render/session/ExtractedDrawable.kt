/*
 * Wraps a Drawable with a flag that defaults to false when omitted.
 */
package app.render.session

import android.graphics.drawable.Drawable

data class ExtractedDrawable(
    val drawable: Drawable,
    val isImageViewDrawable: Boolean = false
)
