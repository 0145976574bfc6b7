/*
 * Maps session names to CachedSession objects. The current session is keyed by a name made once
 * per instance. getMemoryCachedSession creates a session on demand, so applying a check-in reply
 * is what makes the current session exist. Tracking calls read session and drop their data while
 * it is null.
 */
package app.sdk.analytics

import app.analytics.event.Event
import app.connectivity.event.ConnectionEvent
import app.network.header.InterceptedRequest
import app.session.CachedSession
import app.settings.VisitorUtils
import app.sync.remote.model.CheckResponse
import app.sync.remote.model.InitResponse
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the sessions of this run in memory. The current session exists once its check-in reply is
 * applied, and is active once an init reply (or the fallback) activates it. What is tracked goes
 * into the current session; before it exists, nothing is kept.
 */
class SessionHandler(private val visitorUtils: VisitorUtils) {

    /**
     * Concurrent because replies and tracked data may arrive from different threads.
     */
    private val sessions = ConcurrentHashMap<String, CachedSession>()

    /**
     * Made anew for each SessionHandler, so every instance starts under a fresh session name.
     */
    val sessionName: String = UUID.randomUUID().toString()

    val session: CachedSession? get() = sessions[sessionName]

    /**
     * Volatile so that readers on other threads see activation at once.
     */
    @Volatile
    var isSessionActive = false
        private set

    /**
     * Becomes the sid of the most recently applied init reply.
     */
    val sid: String? get() = session?.sessionId

    /**
     * Activates the current session without a server reply, as the fallback does.
     */
    fun activate(order: String) {
        isSessionActive = true
    }

    fun applyCheckResponse(response: CheckResponse) {
        getMemoryCachedSession(sessionName).checkResponse = response
    }

    fun applySessionResponse(response: InitResponse, order: String) {
        getMemoryCachedSession(sessionName).applySessionResponse(response, order)
        isSessionActive = true
    }

    fun getCheckResponse(): CheckResponse? = session?.checkResponse

    fun getInitResponse(order: String): InitResponse? = session?.getInitResponse(order)

    /**
     * Any name gets a session added to the map. ConcurrentHashMap's getOrPut stores only one
     * session, even under a race.
     */
    fun getMemoryCachedSession(name: String): CachedSession = sessions.getOrPut(name) { CachedSession() }

    /**
     * Connection events go through CachedSession.track, which skips repeats; events and requests
     * are appended without that check.
     */
    fun track(event: ConnectionEvent) {
        session?.track(event)
    }

    fun track(event: Event) {
        session?.events?.add(event)
    }

    fun process(request: InterceptedRequest) {
        session?.networkRequests?.add(request)
    }
}
