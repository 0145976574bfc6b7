/*
 * Checks that when check-in succeeds but the stub refuses init, the session still becomes active
 * once the main looper's clock moves past a delay. Nothing else may have activated the session
 * first.
 */
package app.recording.upload

import android.os.Looper
import app.TestSupport
import app.TestSupport.awaitMain
import app.sdk.services.ServiceLocator
import com.recorder.sdk.core.SdkApi
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Alone in its class: the fallback needs a session that no earlier test has activated.
@RunWith(RobolectricTestRunner::class)
class SessionFallbackTest {

    @Test
    fun aFailedInitAfterAGoodCheckInActivatesTheSessionAfterTheDelay() {
        val server = TestSupport.server
        // Set before setup, so the very first init is refused.
        server.initRefused = true
        val sessionHandler = ServiceLocator.sessionHandler
        SdkApi.setup(RuntimeEnvironment.getApplication(), TestSupport.KEY)
        awaitMain { server.inits.isNotEmpty() }
        // settle runs only tasks that are already due, so the delayed activation cannot have fired
        // yet.
        TestSupport.settle()
        assertNotNull(sessionHandler.getCheckResponse())
        assertFalse(sessionHandler.isSessionActive)
        // idleFor moves the looper clock forward by 4 seconds and runs the delayed task that
        // activates the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(sessionHandler.isSessionActive)
    }
}
