package network.request

import network.query.HttpHeader
import network.query.Query

// The headers are accepted but not kept by the request.
abstract class Request(val url: String, val type: Int, val queries: List<Query>?, headers: List<HttpHeader>?, val relative: Boolean) {
}
