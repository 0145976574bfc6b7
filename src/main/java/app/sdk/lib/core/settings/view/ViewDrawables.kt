/*
 * Walks view trees for rendering, pulls out copies of view images, and decides which views are
 * sensitive. The file also defines the alpha extension that NativeScreenshotHandler uses for
 * dimmed windows.
 */
package app.sdk.lib.core.settings.view

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import app.render.session.ExtractedDrawable
import app.sdk.lib.core.settings.render.RenderingRoot
import app.sdk.lib.core.settings.render.ViewFilter
import sensitive.mask.RectUtils
import java.lang.ref.WeakReference

object ViewDrawables {

    /**
     * The root and every visible view below it with its bounds on screen, parents before their
     * children; Space views are left out.
     */
    fun renderingRoots(view: View, filter: ViewFilter): List<RenderingRoot> {
        // The traversal is depth-first, so list order matches drawing order.
        val roots = mutableListOf<RenderingRoot>()
        collect(view, filter, roots)
        return roots
    }

    private fun collect(view: View, filter: ViewFilter, roots: MutableList<RenderingRoot>) {
        // A hidden or filtered view is skipped together with its whole subtree.
        if (!isDrawable(view) || filter.isSpace(view)) return
        // The bounds come from RectUtils.getBounds, taken at the moment of the walk.
        roots.add(RenderingRoot(RectUtils.getBounds(view), view))
        if (view is ViewGroup) {
            (0 until view.childCount).forEach { collect(view.getChildAt(it), filter, roots) }
        }
    }

    /**
     * A copy of the view's own image, so that changing its bounds or tint leaves the view alone:
     * an ImageView's drawable, else the first compound drawable of a TextView.
     */
    fun drawableOf(view: View): Drawable? {
        // For a TextView, the first non-null entry among the compound drawables is used, for
        // example the top one when the left one is null.
        val extracted = when (view) {
            is ImageView -> view.drawable?.let { ExtractedDrawable(it, isImageViewDrawable = true) }
            is TextView -> view.compoundDrawables.firstOrNull { it != null }?.let { ExtractedDrawable(it) }
            else -> null
        }
        // newDrawable with mutate gives an independent copy; a drawable without constant state
        // gives null.
        return extracted?.drawable?.constantState?.newDrawable()?.mutate()
    }

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE views are skipped.
     */
    fun isDrawable(view: View): Boolean = view.visibility == View.VISIBLE

    /**
     * A whitelisted view is never sensitive; otherwise a blacklisted view, or an instance of a
     * blacklisted class, is.
     */
    fun isSensitive(
        view: View,
        blacklistedViews: List<WeakReference<View>>,
        whitelistedViews: List<WeakReference<View>>,
        blacklistedClasses: List<Class<*>>
    ): Boolean {
        // Views are compared by identity, and cleared weak references never match.
        if (whitelistedViews.any { it.get() === view }) return false
        // isInstance also matches subclasses of a blacklisted class.
        return blacklistedViews.any { it.get() === view } || blacklistedClasses.any { it.isInstance(view) }
    }
}

/**
 * The dim-behind amount of a window as 0..255, or null when it does not dim what is behind it.
 */
fun WindowManager.LayoutParams.alpha(): Float? =
    if (flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) dimAmount * 255 else null
