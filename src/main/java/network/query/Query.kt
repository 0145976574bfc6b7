/*
 * Holds a query name and its value as text; Long values go through toString.
 */
package network.query

data class Query(val name: String, val value: String) {
    constructor(name: String, value: Long) : this(name, value.toString())
}
