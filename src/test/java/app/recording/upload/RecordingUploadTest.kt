/*
 * Exercises the upload handler against the stub server. A recording's video, event and record
 * files go to the writer host and are then deleted. Nothing is sent over cellular, because the
 * options forbid mobile data. A missing duration file cleans the session up instead of sending. An
 * events batch file is deleted only after an ok reply. Session cleanup waits until the session
 * folder is gone. Each test starts a session and writes files at FileUtils' paths for "0".
 */
package app.recording.upload

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.TestSupport
import app.TestSupport.awaitMain
import app.analytics.event.Event
import app.sdk.services.ServiceLocator
import app.settings.FileUtils
import app.sync.remote.model.EventsRequest
import app.sync.remote.model.InitResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingUploadTest {
    private val server = TestSupport.server
    /**
     * A getter, so each use reads ServiceLocator's current handler.
     */
    private val uploader get() = ServiceLocator.uploadApiHandler
    private lateinit var app: Application
    private lateinit var session: String

    @Before
    fun setUp() {
        app = TestSupport.startSession()
        session = ServiceLocator.sessionHandler.sessionName
    }

    private fun connect(wifi: Boolean) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        // Only the active network's capabilities are changed. The upload decides between wifi and
        // cellular from them.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * Writes a five-byte video, an optional duration file padded around 1500, and the event data.
     * The padding checks that the duration is trimmed, since the server must see "1500".
     */
    private fun writeRecording(duration: Boolean = true): ByteArray {
        val video = byteArrayOf(0, 1, 2, 3, -1)
        FileUtils.videoFile(false, session, "0").apply { parentFile!!.mkdirs() }.writeBytes(video)
        if (duration) FileUtils.durationFile(false, session, "0").writeText(" 1500\n")
        // The event data is written at folderSize.fileFor's path, and the upload sends that file
        // as the event_data part.
        FileUtils.folderSize.fileFor(false, session, "0").apply { parentFile!!.mkdirs() }
            .writeText("""{"start":10,"events":[{"type":"tap"}]}""")
        return video
    }

    @Test
    fun aRecordingReachesTheWriterHostAndItsFilesAreDeleted() {
        connect(wifi = true)
        val video = writeRecording()
        // rid from the init reply for "0" is the key under which the stub stores the recording.
        val rid = ServiceLocator.sessionHandler.getInitResponse("0")!!.rid!!
        uploader.uploadRecording(session, false, "0")
        // The session folder disappearing is what marks the upload as finished.
        awaitMain { !FileUtils.exists(FileUtils.sessionFolder(true, false, session, "0")) }
        val received = server.recording(rid)!!
        assertArrayEquals(video, received.parts["video_data"])
        assertEquals("""{"start":10,"events":[{"type":"tap"}]}""", String(received.parts["event_data"]!!))
        val recordData = JSONObject(String(received.parts["record_data"]!!))
        assertEquals("0", recordData.getString("order"))
        // record_data carries order "0" but no events. The events travel in event_data.
        assertFalse(recordData.has("events"))
        assertEquals(
            mapOf("group" to "group-1", "rid" to rid, "vid" to ServiceLocator.visitorUtils.getVid(session),
                "serverHost" to "127.0.0.1", "duration" to "1500"),
            received.queries
        )
        assertFalse(FileUtils.exists(FileUtils.folderSize.folderFor(true, false, session, "0")))
    }

    @Test
    fun withoutWifiOrMobileDataNothingIsSentAndBatchModeReportsIt() {
        // Over cellular with mobileData false, both the plain call and the batch call with true
        // send nothing. The flag checks that the batch call reported its failure.
        connect(wifi = false)
        writeRecording()
        val rid = ServiceLocator.sessionHandler.getInitResponse("0")!!.rid!!
        uploader.uploadRecording(session, false, "0")
        uploader.uploadRecording(session, true, "0")
        TestSupport.settle()
        assertNull(server.recording(rid))
        assertTrue(ServiceLocator.cacheHandler.uploadFailed)
        // The files are kept when nothing was sent.
        assertTrue(FileUtils.exists(FileUtils.videoFile(false, session, "0")))
    }

    @Test
    fun aMissingDurationFileSendsNothingAndCleansTheSessionUp() {
        connect(wifi = true)
        writeRecording(duration = false)
        // The session folder is removed and an archive created, because cleanup deletes the
        // archive and vid only once that folder is gone, as the last test shows.
        FileUtils.delete(FileUtils.sessionFolder(true, false, session))
        val archive = FileUtils.sessionArchive(true, false, session).apply {
            parentFile!!.mkdirs()
            writeText("zip")
        }
        val rid = ServiceLocator.sessionHandler.getInitResponse("0")!!.rid!!
        uploader.uploadRecording(session, false, "0")
        TestSupport.settle()
        assertNull(server.recording(rid))
        assertFalse(archive.exists())
        // A null vid for the session shows that the cleanup ran instead of an upload.
        assertNull(ServiceLocator.visitorUtils.getVid(session))
    }

    @Test
    fun anEventsBatchReachesTheServerAndItsFileIsDeletedOnlyAfterAnOkReply() {
        connect(wifi = true)
        val sessionHandler = ServiceLocator.sessionHandler
        val sid = sessionHandler.sid!!
        // The number of batches already stored is counted, so the new batch is found by that
        // index.
        val batches = server.events(sid).size
        val request = EventsRequest(listOf(Event("tap", 42L, JSONObject().put("x", 1))))
        val file = File(app.filesDir, "batch.json").apply { writeText("[]") }
        uploader.uploadEventsBatch(file, null, request, false, "0", session)
        awaitMain { !file.exists() }
        val event = server.events(sid)[batches].getJSONObject(0)
        assertEquals("tap", event.getString("name"))
        assertEquals(42L, event.getLong("time"))

        // Order "9" is pointed at an init reply whose rid the stub never issued. The stub does not
        // accept that batch, so the file must stay.
        sessionHandler.applySessionResponse(InitResponse(true, sid, "rid-never-issued"), "9")
        val kept = File(app.filesDir, "kept.json").apply { writeText("[]") }
        uploader.uploadEventsBatch(kept, null, request, false, "9", session)
        TestSupport.settle()
        assertTrue(kept.exists())
        // Only the first batch was stored.
        assertEquals(batches + 1, server.events(sid).size)
    }

    @Test
    fun cleanupKeepsTheArchiveAndVidWhileTheSessionFolderRemains() {
        // While the session folder exists, cleanupSession keeps the archive and vid. After the
        // folder is deleted, the same call removes both.
        val folder = FileUtils.sessionFolder(true, false, session).apply { mkdirs() }
        val archive = FileUtils.sessionArchive(true, false, session).apply {
            parentFile!!.mkdirs()
            writeText("zip")
        }
        uploader.cleanupSession(session)
        assertTrue(archive.exists())
        assertNotNull(ServiceLocator.visitorUtils.getVid(session))
        FileUtils.delete(folder)
        uploader.cleanupSession(session)
        assertFalse(archive.exists())
        assertNull(ServiceLocator.visitorUtils.getVid(session))
    }
}
