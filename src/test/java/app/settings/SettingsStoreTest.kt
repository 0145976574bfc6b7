/*
 * Robolectric tests for SettingsStore's persisted values and for the JSON models it stores. The
 * store is reached through static functions backed by the application's shared preferences, so a
 * value written in one step is read back later in the same test, and setUp points ContextExtractor
 * at the application so the store has a context. The tests cover sentinel values that mean unset,
 * how a newer check response merges with stored data, the consistency check on stored blobs, the
 * session-to-visitor table, model JSON round trips and the event-list helpers.
 */
package app.settings

import android.content.Context
import app.connectivity.event.ConnectionEvent
import app.json.JsonSerializable
import app.network.header.InterceptedHeader
import app.render.session.JsonEvent
import app.render.session.SessionToVidHash
import app.render.session.SessionToVidTable
import app.sdk.services.NetworkLocator
import app.sdk.services.ServiceLocator
import app.sync.remote.model.CheckResponse
import app.sync.remote.model.CheckResponse.AnalyticsInfo
import app.sync.remote.model.CheckResponse.ApiSettings
import app.sync.remote.model.CheckResponse.OptionsSettings
import app.sync.remote.model.CheckResponse.RecordingInfo
import app.sync.remote.model.InitResponse
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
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

    /**
     * Builds a CheckResponse whose options carry the given rendering mode as their last argument;
     * all other fields are fixed.
     */
    private fun checkResponse(url: String?, recording: RecordingInfo?, analytics: AnalyticsInfo?, mode: String?) =
        CheckResponse(true, "v", true, url, recording, analytics, OptionsSettings(true, null, "g", true, mode), ApiSettings(true))

    @Test
    fun unsetValuesAndBlobsReadBack() {
        // Writing -1 reads back as null, so -1 acts as the unset value for these longs.
        SettingsStore.setLastCheckFramerate(-1)
        assertNull(SettingsStore.getLastCheckFramerate())
        SettingsStore.setApplicationStartTimestamp(-1)
        assertNull(SettingsStore.getApplicationStartTimestamp())
        SettingsStore.setSessionUserProps(JSONObject().put("a", 1))
        // Setting null after an object clears the stored blob.
        SettingsStore.setSessionUserProps(null)
        assertNull(SettingsStore.getSessionUserProps())
        assertNull(SettingsStore.getSdkVideoSize())
        SettingsStore.setSdkVideoSize(VideoSize(3, 4))
        assertEquals(VideoSize(3, 4), SettingsStore.getSdkVideoSize())
    }

    @Test
    fun checkResponseKeepsOlderValuesAndRenderingModeFallsBack() {
        // Without any stored setting, the mode falls back to native.
        assertEquals("native", SettingsStore.getInternalRenderingMode())
        SettingsStore.setSdkSettings(checkResponse("url", RecordingInfo("w", true), AnalyticsInfo("a"), "blueprint"))
        assertEquals("blueprint", SettingsStore.getInternalRenderingMode())
        // An explicitly set internal mode overrides the mode that came with the check response.
        SettingsStore.setInternalRenderingMode("wireframe")
        assertEquals("wireframe", SettingsStore.getInternalRenderingMode())
        // Once the override is cleared and the newer response has a null mode, the result is
        // native, not the earlier blueprint.
        SettingsStore.setInternalRenderingMode(null)
        val second = checkResponse(null, null, null, null)
        SettingsStore.setSdkSettings(second)
        assertEquals("native", SettingsStore.getInternalRenderingMode())
        // The newer response had a null URL, recording and analytics, so the values from the first
        // response are kept.
        assertEquals("url", SettingsStore.getDashboardVisitorUrl())
        assertEquals(RecordingInfo("w", true), SettingsStore.getRecordingSettings())
        assertEquals(AnalyticsInfo("a"), SettingsStore.readJson(SettingsStore.SDK_ANALYTICS_SETTINGS, AnalyticsInfo::class.java))
        // Options are always present in a response and replace the stored ones as a whole.
        assertEquals(second.options, SettingsStore.getOptions())
    }

    @Test
    fun consistencyFailsOnBlobMissingRequiredField() {
        assertTrue(SettingsStore.isConsistent())
        SettingsStore.setSdkSettings(checkResponse("url", RecordingInfo("w", false), AnalyticsInfo("a"), null))
        assertTrue(SettingsStore.isConsistent())
        // Writes an options blob straight into the store's preferences file with only one field,
        // so required fields are missing; isConsistent then fails, and getOptions gives null
        // instead of throwing.
        app.getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE).edit()
            .putString(SettingsStore.SDK_OPTIONS, """{"recordNetwork":true}""").commit()
        assertFalse(SettingsStore.isConsistent())
        assertNull(SettingsStore.getOptions())
    }

    @Test
    fun visitorIdsHoldAcrossFreshReads() {
        SettingsStore.setLatestVidHash("h")
        // The same vid and session are saved twice through different VisitorUtils instances, yet
        // the table holds one entry.
        ServiceLocator.visitorUtils.saveVid("vid1", "s1")
        VisitorUtils().saveVid("vid1", "s1")
        assertEquals(1, SettingsStore.getVidHashTable()!!.sessionHashes!!.size)
        // A fresh VisitorUtils reads what another one saved, so the state lives in the store, not
        // in the instance.
        assertEquals("vid1", VisitorUtils().getVid("s1"))
        assertNull(VisitorUtils().getVid("s2"))
        // s2 has no entry, but its vid is still found because the latest vid hash h matches the
        // stored entry; after the hash changes to h2, the lookup gives null.
        assertEquals("vid1", VisitorUtils().findVisitorId("s2"))
        SettingsStore.setLatestVidHash("h2")
        assertNull(VisitorUtils().findVisitorId("s2"))
        VisitorUtils().clearVid("s1")
        assertNull(VisitorUtils().getVid("s1"))
    }

    @Test
    fun modelsRoundTripAndMissingKeysThrow() {
        // Each model must come back equal after toJson and fromJson, which relies on the models'
        // equality including nested lists and nulls.
        val converter = NetworkLocator.jsonConversionHandler
        val options = OptionsSettings(true, false, "g", true, "blueprint")
        listOf<JsonSerializable>(
            ConnectionEvent("wifi", 5), InterceptedHeader("a", "b"), VideoSize(3, 4), InitResponse(true, null, "r"),
            SessionToVidTable(mutableListOf(SessionToVidHash("s", "h", "v"), SessionToVidHash("t", "h"))),
            SessionToVidTable(null),
            CheckResponse(true, "v", true, "u", RecordingInfo("w", true), AnalyticsInfo("a"), options, ApiSettings(true)),
            checkResponse(null, null, null, null)
        ).forEach { assertEquals(it, converter.fromJson(converter.toJson(it), it.javaClass)) }
        // This object mixes keys of several models, but each model still lacks a key it requires,
        // so every fromJson must throw JSONException.
        val json = JSONObject().put("ok", true).put("width", 1).put("name", "x").put("connection", "x")
        listOf(ConnectionEvent, InterceptedHeader, VideoSize, CheckResponse)
            .forEach { assertThrows(JSONException::class.java) { it.fromJson(json) } }
        assertThrows(JSONException::class.java) { InitResponse.fromJson(JSONObject()) }
    }

    @Test
    fun vidTableKeepsOneEntryPerKeyAndSpreadsVidByHash() {
        val table = SessionToVidTable(null)
        // The second add for key a is ignored, so the first hash is kept: a→h, b→h, c→o.
        table.addSession("a", "h")
        table.addSession("a", "x")
        table.addSession("b", "h")
        table.addSession("c", "o")
        assertEquals(listOf("h", "h", "o"), table.sessionHashes!!.map { it.vidHash })
        // The vid goes to every entry that shares b's hash h, so a and b both get v; an unknown
        // key changes nothing, and c stays null.
        table.updateVid("v", "b")
        table.updateVid("w", "missing")
        assertEquals(listOf("v", "v", null), table.sessionHashes!!.map { it.vid })
        // Removing a leaves b's vid in place.
        table.removeSession("a")
        assertNull(table.findVidBySessionKey("a"))
        assertEquals("v", table.findVidBySessionKey("b"))
    }

    @Test
    fun jsonEventListDropsOnlyRepeatOfLastAndKeepsLastRetimed() {
        val list = arrayListOf<ConnectionEvent>()
        // Events get times 0 to 3; the second wifi is dropped because it repeats the list's last
        // value, while the final wifi is kept because cell came before it.
        listOf("wifi", "wifi", "cell", "wifi").forEachIndexed { index, connection ->
            JsonEvent.addToListIfValueIsNotOnListEnd(list, ConnectionEvent(connection, index.toLong()))
        }
        assertEquals(listOf("wifi", "cell", "wifi"), list.map { it.value() })
        // Only the last value survives, with its time replaced by 9.
        assertEquals(listOf(ConnectionEvent("wifi", 9)), JsonEvent.reinitializeListWithLastValueWithTime(list, 9))
    }
}
