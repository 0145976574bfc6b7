/*
 * Covers session start against the stub: a normal setup that checks in, saves the vid and
 * activates the session; a refused key; a trial start that fills only the cache handler; a single
 * identify; and a referrer update sent only when forced. The tests share ServiceLocator and the
 * stub, so each one reads counts before acting and compares against them afterwards.
 */
package app.recording.upload

import org.robolectric.RuntimeEnvironment
import app.TestSupport
import app.TestSupport.awaitMain
import app.sdk.services.ServiceLocator
import app.settings.ContextExtractor
import app.settings.SettingsStore
import android.app.Application
import com.recorder.sdk.core.SdkApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStartTest {
    private val server = TestSupport.server
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Getters, so the handler and session name are read fresh at each use.
     */
    private val sessionHandler get() = ServiceLocator.sessionHandler
    private val sessionName get() = sessionHandler.sessionName

    @Before
    fun setUp() {
        // aTrialStartFillsTheCacheHandlerOnly calls requestStart without setup, so the context
        // must be set here.
        ContextExtractor.appContext = app
    }

    @Test
    fun setupChecksInSavesTheVidAndActivatesTheSession() {
        TestSupport.startSession()
        val vid = ServiceLocator.visitorUtils.getVid(sessionName)
        assertNotNull(vid)
        // The init request carries the same vid that the session stored.
        assertEquals(vid, server.inits.last().second.getString("visitorId"))
        assertEquals("group-1", SettingsStore.getOptions()?.storeGroup)
        assertTrue(sessionHandler.isSessionActive)
        assertNotNull(sessionHandler.sid)
        // The sid is held by the session handler and also persisted through SettingsStore.
        assertEquals(sessionHandler.sid, SettingsStore.getSdkInitResponse()?.sid)
    }

    @Test
    fun aRefusedKeySavesNoVidAndSendsNoInit() {
        val inits = server.inits.size
        SdkApi.setup(app, "refused-key")
        // Waiting for the check-in with the refused key and then settling gives the refusal time
        // to arrive. No vid and no new init may follow it.
        awaitMain { server.checkIns.any { it.getString("settingKey") == "refused-key" } }
        TestSupport.settle()
        assertNull(ServiceLocator.visitorUtils.getVid(sessionName))
        assertEquals(inits, server.inits.size)
    }

    @Test
    fun aTrialStartFillsTheCacheHandlerOnly() {
        // requestStart reads the stored key, which setup would normally have saved.
        SettingsStore.setSdkSettingKey(TestSupport.KEY)
        val before = sessionHandler.getCheckResponse()
        ServiceLocator.recorderApiHandler.requestStart(true, sessionName)
        awaitMain { ServiceLocator.cacheHandler.getInitResponse("0") != null }
        assertNotNull(ServiceLocator.cacheHandler.getCheckResponse()?.vid)
        assertNotNull(ServiceLocator.cacheHandler.sessionId)
        // assertSame shows the session handler still holds the very same check reply, so the trial
        // start left it untouched.
        assertSame(before, sessionHandler.getCheckResponse())
    }

    @Test
    fun identifyIsSentOnceWhenAnIdentifierIsSet() {
        // The identifier is set before the start, so the start itself sends identify.
        SettingsStore.setSessionUserIdentifier("user-1")
        val identifies = server.identifies.size
        TestSupport.startSession()
        // isIdentifyAlreadyDone turning true marks that the identify was answered.
        awaitMain { SettingsStore.isIdentifyAlreadyDone() }
        val sent = server.identifies.last()
        assertEquals("user-1", sent.getString("identifier"))
        assertEquals(ServiceLocator.visitorUtils.getVid(sessionName), sent.getString("visitorId"))
        assertTrue(sent.getJSONObject("properties").has("sdk_version"))
        // A second sendSessionInfo sends no identify because identify is already done, so the
        // count grows by exactly one.
        ServiceLocator.recorderApiHandler.sendSessionInfo()
        TestSupport.settle()
        assertEquals(identifies + 1, server.identifies.size)
    }

    @Test
    fun aForcedReferrerIsSentOnceAndClearsTheFlag() {
        TestSupport.startSession()
        val updates = server.updates.size
        // Without a forced referrer, initPendingSession sends no update.
        ServiceLocator.recorderApiHandler.initPendingSession()
        TestSupport.settle()
        assertEquals(updates, server.updates.size)

        // setReferrer sets the force flag. The successful update then clears it, which the wait
        // below relies on.
        SettingsStore.setReferrer("https://referrer.test/page", "ads")
        ServiceLocator.recorderApiHandler.initPendingSession()
        awaitMain { !SettingsStore.isReferrerUpdateForce() }
        val sent = server.updates.last()
        assertEquals(sessionHandler.sid, sent.getString("sid"))
        assertEquals(ServiceLocator.visitorUtils.getVid(sessionName), sent.getString("visitorId"))
        assertEquals("https://referrer.test/page", sent.getString("referrerUrl"))
        assertEquals("ads", sent.getString("referrerMedium"))
        assertFalse(SettingsStore.isReferrerUpdateForce())
    }
}
