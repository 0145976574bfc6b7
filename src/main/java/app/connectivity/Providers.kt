/*
 * Defines function objects that fetch the session handler from ServiceLocator and the
 * ConnectivityManager from the app context on every call.
 */
package app.connectivity

import android.content.Context
import android.net.ConnectivityManager
import app.sdk.analytics.SessionHandler
import app.sdk.services.ServiceLocator
import app.settings.ContextExtractor

internal object SessionHandlerProvider : () -> SessionHandler {
    override fun invoke(): SessionHandler = ServiceLocator.sessionHandler
}

internal object ConnectivityManagerProvider : () -> ConnectivityManager {
    /**
     * Requires ContextExtractor.appContext to be set, or the lateinit read throws.
     */
    override fun invoke(): ConnectivityManager =
        ContextExtractor.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
