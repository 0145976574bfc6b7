/*
 * Request with a string body, built through two factory functions that differ only in the relative
 * flag; both default type to 0 and queries and headers to null.
 */
package network.request

import network.query.HttpHeader
import network.query.Query

class TextRequest private constructor(url: String, val body: String, type: Int, queries: List<Query>?, headers: List<HttpHeader>?, relative: Boolean) : Request(url, type, queries, headers, relative) {
    companion object TextRequestFactory {

        /**
         * Relative is false here, so the url is used as a complete address.
         */
        fun create(url: String, body: String, type: Int = 0, queries: List<Query>? = null, headers: List<HttpHeader>? = null) = TextRequest(url, body, type, queries, headers, false)

        // The given URL is only a suffix, marked by the relative flag.
        fun createRelative(urlSuffix: String, body: String, type: Int = 0, queries: List<Query>? = null, headers: List<HttpHeader>? = null) = TextRequest(urlSuffix, body, type, queries, headers, true)
    }
}
