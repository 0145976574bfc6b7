/*
 * Declares a callback with a single method, onAnr, that takes and returns nothing.
 */
package app.anr

internal interface AnrCallback {
    fun onAnr()
}
