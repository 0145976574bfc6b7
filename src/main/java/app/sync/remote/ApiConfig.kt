/*
 * Gives the server URL for API calls from a base URL that is set on the companion.
 */
package app.sync.remote

import java.net.URL

/**
 * Where the recording server is. The base URL is a setting: the host app (or a test) sets it before
 * the SDK's first call, and no host is built in.
 */
class ApiConfig(val version: Int) {

    /**
     * Throws IllegalStateException while baseUrl is unset, and MalformedURLException on bad text.
     */
    fun server(): URL = URL(checkNotNull(baseUrl) { "ApiConfig.baseUrl is not set" })

    companion object {
        /**
         * The recording server's base URL, such as "http://127.0.0.1:8080/".
         */
        @JvmStatic
        var baseUrl: String? = null
    }
}
