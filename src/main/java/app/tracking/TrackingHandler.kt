/*
 * Turns an ANR report into an event stamped with the current wall-clock time and hands it to
 * SessionHandler.track.
 */
package app.tracking

import app.analytics.event.Event
import app.sdk.analytics.SessionHandler
import org.json.JSONObject

class TrackingHandler(private val sessionHandler: SessionHandler) {

    /**
     * Puts an "anr" event holding the report into the current session.
     */
    fun reportAnr(report: String) {
        sessionHandler.track(Event("anr", System.currentTimeMillis(), JSONObject().put("stack", report)))
    }
}
