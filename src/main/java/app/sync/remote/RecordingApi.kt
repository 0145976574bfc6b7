package app.sync.remote

import app.analytics.event.Event
import app.sync.json.JsonConversionHandler
import app.sync.remote.client.HttpClient
import app.sync.remote.client.HttpClient.HttpCallback
import network.query.HttpResponse
import network.query.Query
import network.query.part.MultipartPart
import network.request.MultipartRequest.MultipartRequestFactory
import network.request.TextRequest.TextRequestFactory
import app.sync.remote.model.AckResponse
import app.sync.remote.model.CheckRequest
import app.sync.remote.model.CheckResponse
import app.sync.remote.model.IdentifyRequest
import app.sync.remote.model.InitRequest
import app.sync.remote.model.InitResponse
import app.sync.remote.model.UpdateRequest

/**
 * Serialises request models to JSON, sends them, and hands the parsed reply and status code to a
 * Callback without judging the status.
 */
class RecordingApi(private val httpClient: HttpClient) {

    /**
     * Created on the first call that uses it, not when RecordingApi is built.
     */
    private val jsonConversionHandler: JsonConversionHandler by lazy { JsonConversionHandler() }

    fun checkIn(checkRequest: CheckRequest, callback: Callback<CheckResponse>) {
        val body = jsonConversionHandler.toJson(checkRequest)
        // Fixed paths here use createRelative; uploadParts and sendEvents pass a caller-supplied
        // url to create instead.
        val httpRequest = TextRequestFactory.createRelative("rec/check/mobile/", body)

        httpClient.send(httpRequest, CheckResponseCallback(callback))
    }

    /**
     * The reply body is never read; the callback gets the status code with a null response.
     */
    fun uploadParts(url: String, parts: List<MultipartPart>, queries: List<Query>, callback: Callback<Void>) {
        val request = MultipartRequestFactory.create(url, parts, queries)
        httpClient.send(request, VoidResponseCallback(callback))
    }

    fun initSession(initRequest: InitRequest, queries: List<Query>, callback: Callback<InitResponse>) {
        val body = jsonConversionHandler.toJson(initRequest)
        val httpRequest = TextRequestFactory.createRelative("rec/init/mobile/", body, queries = queries)

        httpClient.send(httpRequest, InitResponseCallback(callback))
    }

    fun identify(identifyRequest: IdentifyRequest, callback: Callback<AckResponse>) {
        val body = jsonConversionHandler.toJson(identifyRequest)
        val httpRequest = TextRequestFactory.createRelative("rec/identify/", body)

        httpClient.send(httpRequest, IdentifyResponseCallback(callback))
    }

    fun update(updateRequest: UpdateRequest, callback: Callback<AckResponse>) {
        val body = jsonConversionHandler.toJson(updateRequest)
        val request = TextRequestFactory.createRelative("rec/update/", body)

        httpClient.send(request, UpdateResponseCallback(callback))
    }

    /**
     * Sends the events as a JSON body to the given URL with the given query parameters.
     */
    fun sendEvents(url: String, events: List<Event>, queries: List<Query>, callback: Callback<AckResponse>) {
        // The whole list becomes one JSON body; an empty list still sends a request.
        val body = jsonConversionHandler.toJson(events)
        val request = TextRequestFactory.create(url, body, queries = queries)

        httpClient.send(request, EventsResponseCallback(callback))
    }

    /**
     * onResponse fires for every HTTP reply, whatever its status code, so receivers must check
     * code themselves. Exceptions the client reports go to onFailure.
     */
    interface Callback<T> {
        fun onResponse(code: Int, response: T?)

        fun onFailure(exception: Exception)
    }

    /**
     * The body is parsed whatever the status code, so error replies are parsed as CheckResponse
     * too.
     */
    class CheckResponseCallback(
        private val callback: Callback<CheckResponse>
    ) : HttpCallback {
        override fun onResponse(response: HttpResponse) {
            val checkResponse = CheckResponse.fromJson(response.body())
            callback.onResponse(response.code(), checkResponse)
        }

        override fun onFailure(exception: Exception) {
            callback.onFailure(exception)
        }
    }

    class InitResponseCallback(
        private val callback: Callback<InitResponse>
    ) : HttpCallback {
        override fun onResponse(response: HttpResponse) {
            val initResponse = InitResponse.fromJson(response.body())
            callback.onResponse(response.code(), initResponse)
        }

        override fun onFailure(exception: Exception) {
            callback.onFailure(exception)
        }
    }

    class UpdateResponseCallback(
        private val callback: Callback<AckResponse>
    ) : HttpCallback {
        override fun onResponse(response: HttpResponse) {
            val ackResponse = AckResponse.fromJson(response.body())
            callback.onResponse(response.code(), ackResponse)
        }

        override fun onFailure(exception: Exception) {
            callback.onFailure(exception)
        }
    }

    /**
     * Used by uploadParts; it always passes null as the response.
     */
    class VoidResponseCallback(
        private val callback: Callback<Void>
    ) : HttpCallback {
        override fun onResponse(response: HttpResponse) {
            callback.onResponse(response.code(), null)
        }

        override fun onFailure(exception: Exception) {
            callback.onFailure(exception)
        }
    }

    class IdentifyResponseCallback(
        private val callback: Callback<AckResponse>
    ) : HttpCallback {
        override fun onResponse(response: HttpResponse) {
            val ackResponse = AckResponse.fromJson(response.body())
            callback.onResponse(response.code(), ackResponse)
        }

        override fun onFailure(exception: Exception) {
            callback.onFailure(exception)
        }
    }

    class EventsResponseCallback(
        private val callback: Callback<AckResponse>
    ) : HttpCallback {
        override fun onResponse(response: HttpResponse) {
            val ackResponse = AckResponse.fromJson(response.body())
            callback.onResponse(response.code(), ackResponse)
        }

        override fun onFailure(exception: Exception) {
            callback.onFailure(exception)
        }
    }
}
