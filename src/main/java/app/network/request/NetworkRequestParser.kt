/*
 * Declares what the SDK reads from an intercepted HTTP request, which InterceptedRequest copies
 * and serializes.
 */
package app.network.request

import app.network.header.InterceptedHeader

/**
 * Implemented by the app's HTTP integration: what an intercepted request was.
 */
interface NetworkRequestParser {
    val url: String
    val method: String
    val statusCode: Int
    val headers: List<InterceptedHeader>
}
