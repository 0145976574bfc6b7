/*
 * Formats a video size as width x height, for example "720x1280".
 */
package app.settings

import sensitive.mask.VideoSize

object SizeFormatter {
    fun format(size: VideoSize): String = "${size.getWidth()}x${size.getHeight()}"
}
