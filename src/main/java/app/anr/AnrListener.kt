/*
 * On an ANR callback, logs it, builds a report through the detector and hands it to the detector's
 * tracking handler.
 */
package app.anr

import app.settings.Logger

internal class AnrListener(private val detector: ANRTrackingHandler) : AnrCallback {

    override fun onAnr() {
        Logger.log(-1, ANRTrackingHandler.TAG, "ANR detected")
        val anrReport = detector.buildAnrReport()
        detector.trackingHandler.reportAnr(anrReport)
    }
}
