package com.recorder.sdk.core.analytics.identify

/**
 * Held by ServiceLocator; user identification itself goes through SessionStarter.sendSessionInfo.
 */
class IdentifyHandler
