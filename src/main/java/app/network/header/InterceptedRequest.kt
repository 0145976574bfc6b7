/*
 * Serializes one intercepted HTTP request: the times and status given here, plus the URL, method,
 * code and headers copied from its parser.
 */
package app.network.header

import app.json.JsonSerializable
import app.network.request.NetworkRequestParser
import app.render.json.toJsonArray
import org.json.JSONObject

/**
 * A request the app made, as its NetworkRequestParser describes it, with its times and status.
 */
class InterceptedRequest(
    val startTime: Long,
    val endTime: Long,
    val status: String,
    parser: NetworkRequestParser
) : JsonSerializable {
    /**
     * The parser's values are read once, at construction, so later changes to the parser do not
     * show up here.
     */
    val url = parser.url
    val method = parser.method
    val statusCode = parser.statusCode
    val headers = parser.headers

    override fun toJson(): JSONObject = JSONObject().apply {
        put("startTime", startTime)
        put("endTime", endTime)
        put("status", status)
        put("url", url)
        put("method", method)
        put("statusCode", statusCode)
        // Each header's own toJson becomes one element of the "headers" array.
        put("headers", headers.toJsonArray())
    }
}
