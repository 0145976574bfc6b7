/*
 * Checks that a main thread blocked beyond the ANR timeout produces exactly one anr event, whose
 * stack names this test. It also checks that a responsive main thread produces none.
 */
package app.anr

import app.TestSupport
import app.sdk.services.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnrTrackingTest {

    @Test
    fun aBlockedMainThreadYieldsOneReportAndAnAnsweringOneNone() {
        // Set before startSession, because setup starts the tracker and the 200 ms timeout must
        // already apply then.
        ServiceLocator.anrTrackingHandler.timeoutMs = 200
        TestSupport.startSession()
        val events = ServiceLocator.sessionHandler.session!!.events
        TestSupport.settle()
        events.clear()

        // The test runs on the main looper's thread, so this sleep blocks it for five timeouts'
        // worth, yet only one report may result.
        Thread.sleep(1000)
        val anrs = events.filter { it.name == "anr" }
        assertEquals(1, anrs.size)
        assertTrue(anrs[0].properties!!.getString("stack").contains("AnrTrackingTest"))

        // Running the looper lets the blocked work finish before the events are cleared. Only the
        // second quiet window is counted.
        TestSupport.settle()
        events.clear()
        TestSupport.settle()
        assertEquals(0, events.size)
    }
}
