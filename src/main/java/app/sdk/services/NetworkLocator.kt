/*
 * Lazily builds one shared HTTP client, one RecordingApi on top of it and one JSON conversion
 * handler. Each is created on first access by a factory object handed to Kotlin's lazy, whose
 * default synchronized mode runs each initializer only once. The RecordingApi factory reads
 * httpClient, so asking for restHandler first also creates the client.
 */
package app.sdk.services

import app.sync.remote.ApiConfig
import app.sync.remote.RecordingApi
import app.sync.remote.client.HttpClient
import network.query.HttpHeader
import app.sync.json.JsonConversionHandler

internal object NetworkLocator {

    private val httpClientLazy = lazy(HttpClientFactory)
    private val restHandlerLazy = lazy(RestHandlerFactory)
    private val jsonConversionHandlerLazy = lazy(JsonConversionHandlerFactory)

    /**
     * Read only when the client is first created; reassigning it after any access to httpClient or
     * restHandler leaves the existing client on the old server.
     */
    var apiConfig = ApiConfig(2)

    //////////////////// factories

    val httpClient get() = httpClientLazy.value

    private object HttpClientFactory : () -> HttpClient {
        /**
         * The server and headers are fixed into the single shared client. Every RecordingApi user
         * sends them.
         */
        override fun invoke() = HttpClient(apiConfig.server(), defaultHeaders)

        private val defaultHeaders: List<HttpHeader>
            get() = listOf(
                HttpHeader("X-Requested-With", "com.android.browser"),
                HttpHeader("Accept", "*/*"),
                HttpHeader("Accept-Language", "en-US,en;q=0.8,cs;q=0.6"),
                HttpHeader("Connection", "keep-alive"),
                HttpHeader("Pragma", "no-cache")
            )
    }

    internal val restHandler get() = restHandlerLazy.value

    private object RestHandlerFactory : () -> RecordingApi {
        override fun invoke() = RecordingApi(httpClient)
    }

    val jsonConversionHandler get() = jsonConversionHandlerLazy.value

    private object JsonConversionHandlerFactory : () -> JsonConversionHandler {
        override fun invoke() = JsonConversionHandler()
    }

    @JvmStatic
    fun sharedHttpClient() = httpClient
}
