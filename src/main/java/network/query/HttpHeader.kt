/*
 * Holds one HTTP header as a name and value pair.
 */
package network.query

data class HttpHeader(val name: String, val value: String)
