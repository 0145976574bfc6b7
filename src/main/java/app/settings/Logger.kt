/*
 * Logs through android.util.Log. log and warn differ only in logcat priority; the level shows as a
 * prefix, for example "[2] started".
 */
package app.settings

import android.util.Log

/**
 * Writes to logcat; the level is the caller's verbosity hint and only travels in the message.
 */
object Logger {

    fun log(level: Int, tag: String, message: String) {
        Log.d(tag, "[$level] $message")
    }

    fun warn(level: Int, tag: String, message: String) {
        Log.w(tag, "[$level] $message")
    }
}
