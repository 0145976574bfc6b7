/*
 * Supplies the regions of a WebView to mask, in the same bounds form that other views use.
 */
package app.settings

import android.graphics.Rect
import android.webkit.WebView
import sensitive.mask.RectUtils

object WebViewUtils {

    object WebViewRects {
        /**
         * The regions of a WebView to mask. Its page cannot be inspected from here, so the whole
         * WebView is one region.
         */
        fun getRects(webView: WebView): List<Rect> = listOf(RectUtils.getBounds(webView))
    }
}
