package com.recorder.sdk.core.analytics.video.handlers

import app.screenshot.overlay.ScreenshotHandler

/**
 * Held by ServiceLocator with the screen handler and the screenshot handler of each rendering mode.
 */
class VideoCaptureHandler(
    val screenLifecycleHandler: ScreenLifecycleHandler,
    vararg val screenshotHandlers: ScreenshotHandler
)
