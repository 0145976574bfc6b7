/*
 * Keeps a reply's code and body read-only, exposed only through accessor methods.
 */
package network.query

/**
 * A reply's status code and its body as text.
 */
class HttpResponse(private val code: Int, private val body: String) {
    fun code(): Int = code

    fun body(): String = body
}
