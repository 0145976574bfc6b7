/*
 * Abstract base whose lookups return check and init responses, each picking the cache handler or
 * the session handler by the cached flag. Both handlers come from ServiceLocator through lazy
 * delegates, so they are fetched on first use, not when a subclass is built.
 */
package app.recording.upload

import app.sdk.analytics.CacheHandler
import app.sdk.analytics.SessionHandler
import app.sync.remote.model.CheckResponse
import app.sync.remote.model.InitResponse
import app.sdk.services.ServiceLocator

abstract class SessionRepository {

    /**
     * Resolved once on first access and reused for every later call.
     */
    val sessionHandler: SessionHandler by lazy { ServiceLocator.sessionHandler }
    val cacheHandler: CacheHandler by lazy { ServiceLocator.cacheHandler }

    // Each lookup reads from the cache handler when cached is set, else from the session handler.
    fun getSession(cached: Boolean): CheckResponse? = if (cached) cacheHandler.getCheckResponse() else sessionHandler.getCheckResponse()

    /**
     * When cached is true, sessionName is ignored and the single cached check response comes back;
     * otherwise the in-memory session stored under sessionName is read.
     */
    fun getNamedSession(cached: Boolean, sessionName: String): CheckResponse? = if (cached) cacheHandler.getCheckResponse() else sessionHandler.getMemoryCachedSession(sessionName).checkResponse

    fun getRecording(cached: Boolean, recordingOrder: String): InitResponse? = if (cached) cacheHandler.getInitResponse(recordingOrder) else sessionHandler.getInitResponse(recordingOrder)

    /**
     * Same split as getRecording, with the return type inferred from the two branches.
     */
    fun getNamedRecording(cached: Boolean, recordingOrder: String, sessionName: String) = if (cached) cacheHandler.getInitResponse(recordingOrder) else sessionHandler.getMemoryCachedSession(sessionName).getInitResponse(recordingOrder)


}
