/*
 * Starts the SDK in one call, storing the context and key before the handlers that use them are
 * started.
 */
package com.recorder.sdk.core

import android.content.Context
import app.sdk.services.ServiceLocator
import app.settings.ContextExtractor
import app.settings.SettingsStore

/**
 * The SDK's start. The recording server's base URL is set through ApiConfig.baseUrl before setup.
 */
class SdkApi {

    companion object {

        /**
         * Call on the main thread: keeps the app context and the key, registers connection
         * tracking, starts ANR detection and requests the start of the current session.
         */
        fun setup(context: Context, apiKey: String) {
            // The application context is kept instead of the given context, so an Activity passed
            // in is not held for the SDK's lifetime.
            ContextExtractor.appContext = context.applicationContext
            SettingsStore.setSdkSettingKey(apiKey)
            ServiceLocator.connectionTrackingHandler.registerCallback()
            ServiceLocator.anrTrackingHandler.start()
            // false asks for a normal start. With true, as SessionStartTest shows, the replies
            // fill only the cache handler.
            ServiceLocator.recorderApiHandler.requestStart(false, ServiceLocator.sessionHandler.sessionName)
        }
    }
}
