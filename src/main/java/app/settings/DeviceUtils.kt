/*
 * Reads screen size and orientation from the app context's resources.
 */
package app.settings

import android.content.res.Configuration

object DeviceUtils {

    fun getMaxScreenDimension(): Int {
        val metrics = ContextExtractor.appContext.resources.displayMetrics
        // For example, a 1080x2400 display gives 2400, whatever the orientation.
        return maxOf(metrics.widthPixels, metrics.heightPixels)
    }

    object Orientation {
        /**
         * 0 for portrait, 1 for landscape.
         */
        fun getOrientation(): Int =
            if (ContextExtractor.appContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 1 else 0
    }
}
