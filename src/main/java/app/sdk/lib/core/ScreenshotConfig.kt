/*
 * Holds the shared drawing style of the rendering modes in one immutable instance.
 */
package app.sdk.lib.core

import android.graphics.Color

object ScreenshotConfig {

    /**
     * The colours and sizes of the drawn rendering modes: a dark background, lighter boxes with a
     * light blue outline, and white icons.
     */
    val style = Style(
        strokeColor = Color.rgb(144, 202, 249),
        strokeWidth = 2f,
        fillColor = Color.rgb(69, 90, 100),
        shadowRadius = 8f,
        iconSize = 48f,
        backgroundColor = Color.rgb(38, 50, 56)
    )

    /**
     * A plain value holder; for example, WireframeScreenshotHandler reads its stroke colour and
     * width.
     */
    class Style(
        val strokeColor: Int,
        val strokeWidth: Float,
        val fillColor: Int,
        val shadowRadius: Float,
        val iconSize: Float,
        val backgroundColor: Int
    )
}
