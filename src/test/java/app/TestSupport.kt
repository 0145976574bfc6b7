/*
 * Shares one stub server and the helpers that drive the asynchronous SDK in Robolectric tests.
 * server starts lazily and sets ApiConfig.baseUrl in the same step, so server must be touched
 * before anything builds the HTTP client. Replies arrive on the main looper, so tests call
 * awaitMain or settle to run it. Both use idle, which runs only tasks that are already due and
 * never advances the looper's clock.
 */
package app

import android.app.Application
import android.os.Looper
import app.sdk.services.ServiceLocator
import app.settings.ContextExtractor
import app.sync.remote.ApiConfig
import com.recorder.sdk.core.SdkApi
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import recorder.stub.RecordingServer

/**
 * One recording server stand-in a test JVM: NetworkLocator builds its HTTP client once, with the
 * base URL set here.
 */
object TestSupport {
    const val KEY = "test-key"

    val server: RecordingServer by lazy {
        // These options are what the stub hands out at check-in. mobileData is false, so uploads
        // need wifi, and storeGroup is group-1, which the upload and start tests assert.
        val options = JSONObject().put("recordNetwork", true).put("mobileData", false)
            .put("storeGroup", "group-1").put("canSwitchRenderingMode", true).put("mobileRenderingMode", "blueprint")
        // baseUrl is set inside the lazy block, so no reader of server can see the server without
        // the URL in place.
        RecordingServer(setOf(KEY), options).start().also { ApiConfig.baseUrl = it.baseUrl }
    }

    /**
     * Starts the SDK with the accepted key and waits until the current session has a new init reply.
     */
    fun startSession(key: String = KEY): Application {
        // Touched only for its side effect of starting the server and setting baseUrl before setup
        // sends anything.
        server
        val app = RuntimeEnvironment.getApplication()
        ContextExtractor.appContext = app
        // The old init reply is kept so the wait below ends only on a new reply object, not on one
        // left by an earlier test in the same JVM.
        val before = ServiceLocator.sessionHandler.getInitResponse("0")
        SdkApi.setup(app, key)
        // The check is by identity (!==), because an equal data class from a prior session would
        // otherwise pass at once.
        awaitMain { ServiceLocator.sessionHandler.getInitResponse("0").let { it != null && it !== before } }
        return app
    }

    /**
     * Runs the main looper, where HTTP replies arrive, until the condition holds.
     */
    fun awaitMain(condition: () -> Boolean) {
        // After 10 seconds check throws an IllegalStateException instead of letting the test hang.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Runs the main looper for a while, so that a reply that is not awaited has time to arrive.
     */
    fun settle() {
        // Reuses awaitMain with a time-only condition, so the looper keeps running for 500 ms.
        val end = System.currentTimeMillis() + 500
        awaitMain { System.currentTimeMillis() > end }
    }
}
