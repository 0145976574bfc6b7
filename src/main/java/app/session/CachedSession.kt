/*
 * Holds one session in memory: its replies, its sid and what was tracked in it. The init replies
 * and tracked data use synchronized collections, so several threads can add to them.
 */
package app.session

import app.analytics.event.Event
import app.connectivity.event.ConnectionEvent
import app.network.header.InterceptedRequest
import app.render.session.JsonEvent
import app.sync.remote.model.CheckResponse
import app.sync.remote.model.InitResponse
import java.util.Collections

/**
 * A session held in memory: its check-in reply, its sid, the init reply of each recording by order,
 * and what was tracked in it.
 */
class CachedSession {
    var checkResponse: CheckResponse? = null
    /**
     * Set from each applied init reply, so it follows the latest one.
     */
    var sessionId: String? = null
    /**
     * Keyed by recording order, so each recording keeps its own init reply.
     */
    private val initResponses = Collections.synchronizedMap(mutableMapOf<String, InitResponse>())

    /**
     * A plain ArrayList; the synchronized track method is its only writer here.
     */
    val connectionEvents = ArrayList<ConnectionEvent>()
    /**
     * Synchronized lists guard single calls, but iterating over them still needs a lock on the
     * list.
     */
    val events: MutableList<Event> = Collections.synchronizedList(mutableListOf())
    val networkRequests: MutableList<InterceptedRequest> = Collections.synchronizedList(mutableListOf())

    fun getInitResponse(order: String): InitResponse? = initResponses[order]

    /**
     * A second reply for the same order replaces the first.
     */
    fun applySessionResponse(response: InitResponse, order: String) {
        sessionId = response.sid
        initResponses[order] = response
    }

    /**
     * A connection that repeats the last one tracked is not added again.
     */
    @Synchronized
    fun track(event: ConnectionEvent) = JsonEvent.addToListIfValueIsNotOnListEnd(connectionEvents, event)
}
