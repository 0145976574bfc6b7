package com.recorder.sdk.core.analytics.video.handlers

/**
 * Held by ServiceLocator; the application's timestamps live in SettingsStore.
 */
class ApplicationTimeInfoHandler
