/*
 * Detects ANRs by checking whether the main looper answers a posted tick in time. start launches
 * one daemon watchdog thread, which runs watch in a loop: it posts a tick, sleeps timeoutMs, then
 * checks whether the tick ran. The tracker is resolved lazily through TrackingHandlerProvider. The
 * recorder, upload and json handlers are only held here.
 */
package app.anr

import android.os.Handler
import android.os.Looper
import app.recording.upload.RecordingUploader
import app.recording.upload.SessionStarter
import app.sync.json.JsonConversionHandler
import app.tracking.TrackingHandler
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A watchdog thread posts a tick to the main looper and waits timeoutMs; a tick still unanswered by
 * then is an ANR, reported once per blocked stretch through AnrListener.
 */
internal class ANRTrackingHandler(
    val recorder: SessionStarter,
    val upload: RecordingUploader,
    val json: JsonConversionHandler
) {
    /**
     * Resolved from ServiceLocator on first access, then kept for the life of this handler.
     */
    val trackingHandler: TrackingHandler by lazy(TrackingHandlerProvider)

    /**
     * Volatile so that the watchdog thread sees a new timeout at its next sleep.
     */
    @Volatile
    var timeoutMs = 5000L

    private var watchdog: Thread? = null

    /**
     * The main thread's stack at this moment.
     */
    fun buildAnrReport(): String =
        Looper.getMainLooper().thread.stackTrace.joinToString("\n") { "at $it" }

    /**
     * Synchronized with the null check, so that repeated calls start only one watchdog.
     */
    @Synchronized
    fun start() {
        if (watchdog != null) return
        watchdog = Thread(::watch, "anr-watchdog").apply {
            isDaemon = true
            start()
        }
    }

    private fun watch() {
        var reported = false
        while (true) {
            // Each tick gets its own flag, so a late answer to an earlier tick cannot mark this
            // one as answered.
            val answered = AtomicBoolean(false)
            Handler(Looper.getMainLooper()).post { answered.set(true) }
            try {
                Thread.sleep(timeoutMs)
            } catch (e: InterruptedException) {
                return
            }
            // Suppose timeoutMs is 5000 and the main thread blocks for 12 s. The check at 5 s
            // reports once, the check at 10 s stays silent, and the first answered check clears
            // reported for the next stall.
            if (answered.get()) {
                reported = false
            } else if (!reported) {
                reported = true
                AnrListener(this).onAnr()
            }
        }
    }

    companion object {
        val TAG: String = ANRTrackingHandler::class.java.simpleName
    }
}
