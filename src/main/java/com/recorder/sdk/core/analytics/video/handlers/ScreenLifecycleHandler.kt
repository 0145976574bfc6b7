/*
 * Reads the screen size from the application context's display metrics, so
 * ContextExtractor.appContext must be set before getSize is called.
 */
package com.recorder.sdk.core.analytics.video.handlers

import android.graphics.Point
import app.settings.ContextExtractor

class ScreenLifecycleHandler {

    /**
     * The screen's size in pixels, as the display metrics give it for the current orientation.
     */
    fun getSize(): Point? {
        val metrics = ContextExtractor.appContext.resources.displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }
}
