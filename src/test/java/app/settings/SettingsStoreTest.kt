package app.settings

import android.content.Context
import app.connectivity.event.ConnectionEvent
import app.json.JsonSerializable
import app.network.header.InterceptedHeader
import app.render.session.*
import app.sdk.services.NetworkLocator
import app.sdk.services.ServiceLocator
import app.settings.SettingsStore as S
import app.sync.remote.model.CheckResponse
import app.sync.remote.model.CheckResponse.*
import app.sync.remote.model.InitResponse
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sensitive.mask.VideoSize

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() { ContextExtractor.appContext = app }

    private fun check(url: String?, rec: RecordingInfo?, an: AnalyticsInfo?, mode: String?) =
        CheckResponse(true, "v", true, url, rec, an, OptionsSettings(true, null, "g", true, mode), ApiSettings(true))

    @Test
    fun unsetValuesAndBlobsReadBack() {
        S.setLastCheckFramerate(-1); assertNull(S.getLastCheckFramerate())
        S.setApplicationStartTimestamp(-1); assertNull(S.getApplicationStartTimestamp())
        S.setSessionUserProps(JSONObject().put("a", 1)); S.setSessionUserProps(null)
        assertNull(S.getSessionUserProps())
        assertNull(S.getSdkVideoSize())
        S.setSdkVideoSize(VideoSize(3, 4)); assertEquals(VideoSize(3, 4), S.getSdkVideoSize())
    }

    @Test
    fun checkResponseKeepsOlderValuesAndRenderingModeFallsBack() {
        assertEquals("native", S.getInternalRenderingMode())
        S.setSdkSettings(check("url", RecordingInfo("w", true), AnalyticsInfo("a"), "blueprint"))
        assertEquals("blueprint", S.getInternalRenderingMode())
        S.setInternalRenderingMode("wireframe"); assertEquals("wireframe", S.getInternalRenderingMode())
        S.setInternalRenderingMode(null)
        val second = check(null, null, null, null)
        S.setSdkSettings(second)
        assertEquals("native", S.getInternalRenderingMode())
        assertEquals("url", S.getDashboardVisitorUrl())
        assertEquals(RecordingInfo("w", true), S.getRecordingSettings())
        assertEquals(AnalyticsInfo("a"), S.readJson(S.SDK_ANALYTICS_SETTINGS, AnalyticsInfo::class.java))
        assertEquals(second.options, S.getOptions())
    }

    @Test
    fun consistencyFailsOnBlobMissingRequiredField() {
        assertTrue(S.isConsistent())
        S.setSdkSettings(check("url", RecordingInfo("w", false), AnalyticsInfo("a"), null))
        assertTrue(S.isConsistent())
        app.getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE).edit()
            .putString(S.SDK_OPTIONS, """{"recordNetwork":true}""").commit()
        assertFalse(S.isConsistent())
        assertNull(S.getOptions())
    }

    @Test
    fun visitorIdsHoldAcrossFreshReads() {
        S.setLatestVidHash("h")
        ServiceLocator.visitorUtils.saveVid("vid1", "s1")
        VisitorUtils().saveVid("vid1", "s1")
        assertEquals(1, S.getVidHashTable()!!.sessionHashes!!.size)
        assertEquals("vid1", VisitorUtils().getVid("s1"))
        assertNull(VisitorUtils().getVid("s2"))
        assertEquals("vid1", VisitorUtils().findVisitorId("s2"))
        S.setLatestVidHash("h2")
        assertNull(VisitorUtils().findVisitorId("s2"))
        VisitorUtils().clearVid("s1")
        assertNull(VisitorUtils().getVid("s1"))
    }

    @Test
    fun modelsRoundTripAndMissingKeysThrow() {
        val h = NetworkLocator.jsonConversionHandler
        val o = OptionsSettings(true, false, "g", true, "blueprint")
        listOf<JsonSerializable>(
            ConnectionEvent("wifi", 5), InterceptedHeader("a", "b"), VideoSize(3, 4), InitResponse(true, null, "r"),
            SessionToVidTable(mutableListOf(SessionToVidHash("s", "h", "v"), SessionToVidHash("t", "h"))),
            CheckResponse(true, "v", true, "u", RecordingInfo("w", true), AnalyticsInfo("a"), o, ApiSettings(true)),
            check(null, null, null, null)
        ).forEach { assertEquals(it, h.fromJson(h.toJson(it), it.javaClass)) }
        val j = JSONObject().put("ok", true).put("width", 1).put("name", "x").put("connection", "x")
        listOf(ConnectionEvent, InterceptedHeader, VideoSize, SessionToVidTable, CheckResponse)
            .forEach { assertThrows(JSONException::class.java) { it.fromJson(j) } }
        assertThrows(JSONException::class.java) { InitResponse.fromJson(JSONObject()) }
    }

    @Test
    fun vidTableKeepsOneEntryPerKeyAndSpreadsVidByHash() {
        val t = SessionToVidTable(null)
        t.addSession("a", "h"); t.addSession("a", "x"); t.addSession("b", "h"); t.addSession("c", "o")
        assertEquals(listOf("h", "h", "o"), t.sessionHashes!!.map { it.vidHash })
        t.updateVid("v", "b"); t.updateVid("w", "missing")
        assertEquals(listOf("v", "v", null), t.sessionHashes!!.map { it.vid })
        t.removeSession("a")
        assertNull(t.findVidBySessionKey("a")); assertEquals("v", t.findVidBySessionKey("b"))
    }

    @Test
    fun jsonEventListDropsOnlyRepeatOfLastAndKeepsLastRetimed() {
        val list = arrayListOf<ConnectionEvent>()
        listOf("wifi", "wifi", "cell", "wifi").forEachIndexed { i, c ->
            JsonEvent.addToListIfValueIsNotOnListEnd(list, ConnectionEvent(c, i.toLong()))
        }
        assertEquals(listOf("wifi", "cell", "wifi"), list.map { it.value() })
        assertEquals(listOf(ConnectionEvent("wifi", 9)), JsonEvent.reinitializeListWithLastValueWithTime(list, 9))
    }
}
