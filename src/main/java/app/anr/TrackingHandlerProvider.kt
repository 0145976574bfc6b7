/*
 * Serves ServiceLocator's tracker as a function, so that ANRTrackingHandler can pass this object
 * straight to lazy.
 */
package app.anr

import app.sdk.services.ServiceLocator
import app.tracking.TrackingHandler

/**
 * Each invoke asks the service locator again; nothing is cached here.
 */
internal object TrackingHandlerProvider : () -> TrackingHandler {

    override fun invoke(): TrackingHandler = ServiceLocator.tracker
}
