package app

import android.os.Looper
import app.sync.remote.ApiConfig
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import recorder.stub.RecordingServer

/**
 * One recording server stand-in a test JVM: NetworkLocator builds its HTTP client once, with the
 * base URL set here.
 */
object TestSupport {
    const val KEY = "test-key"

    val server: RecordingServer by lazy {
        val options = JSONObject().put("recordNetwork", true).put("mobileData", false)
            .put("storeGroup", "group-1").put("canSwitchRenderingMode", true).put("mobileRenderingMode", "blueprint")
        RecordingServer(setOf(KEY), options).start().also { ApiConfig.baseUrl = it.baseUrl }
    }

    /**
     * Runs the main looper, where HTTP replies arrive, until the condition holds.
     */
    fun awaitMain(condition: () -> Boolean) {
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
        val end = System.currentTimeMillis() + 500
        awaitMain { System.currentTimeMillis() > end }
    }
}
