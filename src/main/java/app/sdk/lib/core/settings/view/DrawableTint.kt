/*
 * Tints a drawable in place; pass a mutated copy, such as drawableOf gives, to leave the view
 * unchanged.
 */
package app.sdk.lib.core.settings.view

import android.graphics.drawable.Drawable

object DrawableTint {
    fun tint(drawable: Drawable, color: Int) = drawable.setTint(color)
}
