/*
 * Request carrying multipart parts, built only through the companion's create, which always passes
 * type 1 to Request and sets relative to false, so the URL is taken as complete.
 */
package network.request

import network.query.HttpHeader
import network.query.Query
import network.query.part.MultipartPart

class MultipartRequest private constructor(url: String, val parts: List<MultipartPart>, queries: List<Query>?, headers: List<HttpHeader>?, relative: Boolean) : Request(url, 1, queries, headers, relative) {
    companion object MultipartRequestFactory {

        fun create(url: String, parts: List<MultipartPart>, queries: List<Query>? = null, headers: List<HttpHeader>? = null) = MultipartRequest(url, parts, queries, headers, false)
    }
}
