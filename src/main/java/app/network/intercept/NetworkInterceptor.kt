/*
 * Records finished network calls when the settings allow it. interceptOk and interceptError check
 * the stored options on every call. Only when recordNetwork is on do they pass the start and end
 * times, a status of "ok" or "error" and the request parser to intercept, which bundles them into
 * an InterceptedRequest for the session handler.
 */
package app.network.intercept

import app.network.header.InterceptedRequest
import app.network.request.NetworkRequestParser
import app.sdk.services.ServiceLocator
import app.sdk.analytics.SessionHandler
import app.tracking.TrackingHandler
import app.settings.Logger
import app.settings.SettingsStore

 class NetworkInterceptor {

    companion object {
        private val TAG = NetworkInterceptor::class.java.simpleName
    }

    /**
     * Resolved from ServiceLocator on first use rather than at construction.
     */
    val sessionHandler: SessionHandler  by lazy {
        ServiceLocator.sessionHandler
    }
    private val tracker: TrackingHandler by lazy {
        ServiceLocator.tracker
    }

    fun interceptError(startTime:Long, endTime: Long, requestParser: NetworkRequestParser){
        val options = SettingsStore.getOptions()
        // Null options count as recording being off, so the call is only logged at level 10 and
        // then dropped.
        if (options != null && options.recordNetwork){
            this.intercept(startTime, endTime, "error", requestParser)
        }else{
            Logger.log(10, TAG, "Cannot intercept because recordNetwork != true")
        }
    }

    fun interceptOk(startTime:Long, endTime: Long, requestParser: NetworkRequestParser){
        val options = SettingsStore.getOptions()
        if (options != null && options.recordNetwork){
            this.intercept(startTime, endTime, "ok", requestParser)
        }else{
            Logger.log(10, TAG, "Cannot intercept because recordNetwork != true")
        }
    }

    private fun intercept(startTime:Long, endTime: Long, status:String, requestParser: NetworkRequestParser){
        val request = InterceptedRequest(
                startTime,
                endTime,
                status,
                requestParser)

        sessionHandler.process(request)
    }

}
