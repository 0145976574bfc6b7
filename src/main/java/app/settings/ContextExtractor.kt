/*
 * Holds the app context; reading it before it is set throws, because it is lateinit.
 */
package app.settings

import android.content.Context

/**
 * The host app's context, set by SdkApi.setup before anything reads it.
 */
object ContextExtractor {
    lateinit var appContext: Context
}
