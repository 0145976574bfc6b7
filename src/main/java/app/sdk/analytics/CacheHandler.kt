/*
 * Holds at most one cached session, created on first apply, together with three upload flags.
 * Before any apply, the getters and sessionId return null.
 */
package app.sdk.analytics

import app.session.CachedSession
import app.sync.remote.model.CheckResponse
import app.sync.remote.model.InitResponse

/**
 * The trial and batch counterpart of SessionHandler: one cached session and the state of its upload.
 */
class CacheHandler {

    private var cached: CachedSession? = null

    var fallback = false
        private set

    var uploadFailed = false
        private set

    var completed = false
        private set

    val sessionId: String? get() = cached?.sessionId

    fun applyCheckResponse(response: CheckResponse) {
        cachedSession().checkResponse = response
    }

    fun applySessionResponse(response: InitResponse, order: String) {
        cachedSession().applySessionResponse(response, order)
    }

    fun getCheckResponse(): CheckResponse? = cached?.checkResponse

    fun getInitResponse(order: String): InitResponse? = cached?.getInitResponse(order)

    /**
     * Drops only the session; fallback, uploadFailed and completed keep their values.
     */
    fun clearCache() {
        cached = null
    }

    /**
     * Clears the session and all flags, giving the state of a new instance.
     */
    fun reset() {
        clearCache()
        fallback = false
        uploadFailed = false
        completed = false
    }

    fun setFallbackEnabled(enabled: Boolean) {
        fallback = enabled
    }

    fun onUploadFailed() {
        uploadFailed = true
    }

    fun complete() {
        completed = true
    }

    /**
     * Creates the session on first use, so applying a reply always has a session to write to.
     */
    private fun cachedSession() = cached ?: CachedSession().also { cached = it }
}
