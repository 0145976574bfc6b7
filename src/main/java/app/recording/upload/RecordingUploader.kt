/*
 * Uploads a recorded segment (a video file, its event JSON and derived record data) and batches of
 * events to writer hosts taken from the stored session, then deletes local files and updates
 * cacheHandler. Both public uploads follow the same path: isUploadBlocked checks connectivity, a
 * builder assembles URL, body and query parameters, initPendingSession is called, and the REST
 * handler sends the request asynchronously. Builder errors are caught before any network call.
 * Success and failure callbacks then split on batchMode: in batch mode outcomes are reported to
 * cacheHandler, and otherwise local session files are cleaned up.
 */
package app.recording.upload

import android.os.Handler
import app.analytics.event.Event
import app.recording.data.RecordData
import app.sdk.services.NetworkLocator
import app.sdk.services.ServiceLocator
import app.settings.ConnectionInfo
import app.settings.FileUtils
import app.settings.Logger
import app.settings.SettingsStore
import app.sync.remote.RecordingApi
import app.sync.remote.ResultAdapter
import app.sync.remote.ResultListener
import app.sync.remote.host.WriterHostFormatter
import app.sync.remote.model.AckResponse
import app.sync.remote.model.EventsRequest
import network.query.Query
import network.query.part.FilePart
import network.query.part.MultipartPart
import network.query.part.StringPart
import org.json.JSONObject
import java.io.File

internal class RecordingUploader : SessionRepository() {

    companion object {
        private val TAG = RecordingUploader::class.java.simpleName
    }

    /**
     * URL, multipart body and query parameters for one recording upload, passed unchanged to
     * restHandler.uploadParts.
     */
    data class RecordingDataBundle(
        val url: String,
        val parts: List<MultipartPart>,
        val queries: List<Query>
    )

    data class EventsBatchBundle(
        val url: String,
        val events: List<Event>,
        val queries: List<Query>
    )

    /**
     * Thrown by the bundle builders; callers catch Exception in general, so the subclass does not
     * change how a failure is handled.
     */
    private abstract class UploadException : Exception()

    private class MissingSessionException : UploadException()

    private class MissingFileException : UploadException()

    private class InvalidDurationException : UploadException()

    /**
     * Keeps the upload arguments so that a successful response can clean up the same session and
     * recording.
     */
    private class RecordingUploadCallback(
        private val owner: RecordingUploader,
        private val sessionName: String,
        private val batchMode: Boolean,
        private val recordingOrder: String
    ) : RecordingApi.Callback<Void> {

        /**
         * Calls handleVideoRecordingUpload with the arguments stored in the callback, after being
         * posted to a Handler.
         */
        private class PostedUploadRunnable(private val uploadTask: RecordingUploadCallback) : Runnable {
            override fun run() {
                uploadTask.owner.handleVideoRecordingUpload(
                    uploadTask.sessionName,
                    uploadTask.batchMode,
                    uploadTask.recordingOrder
                )
            }
        }

        override fun onResponse(code: Int, body: Void?) {
            // The no-argument Handler binds to the calling thread's Looper, so cleanup runs on
            // that thread. The response code is not inspected; only onFailure takes the failure
            // path.
            Handler().post(PostedUploadRunnable(this))
        }

        override fun onFailure(exception: Exception) {
            // Local files are left in place here; only batch mode reports the failure to
            // cacheHandler.
            owner.onRecordingUploadFailed(batchMode)
        }
    }

    /**
     * Lazy, so the locators are first read when an upload actually runs.
     */
    private val server by lazy { NetworkLocator.apiConfig.server() }

    private val recorderApiHandler by lazy { ServiceLocator.recorderApiHandler }
    private val restHandler by lazy { NetworkLocator.restHandler }

    private val jsonConversionHandler by lazy { NetworkLocator.jsonConversionHandler }

    private val visitorUtils by lazy { ServiceLocator.visitorUtils }

    fun uploadRecording(sessionName: String, batchMode: Boolean, recordingOrder: String) {
        if (isUploadBlocked(batchMode)) {
            return
        }
        val data: RecordingDataBundle
        try {
            data = buildRecordingBundle(batchMode, sessionName, recordingOrder)
        } catch (ex: Exception) {
            // Any exception from building counts here, including a missing file, an unparsable
            // duration, a missing session or invalid JSON.
            onRecordingBundleFailed(batchMode, sessionName)
            return
        }
        // Called only after the bundle is built, so a build failure never reaches it.
        recorderApiHandler.initPendingSession()
        restHandler.uploadParts(
            data.url,
            data.parts,
            data.queries,
            RecordingUploadCallback(this, sessionName, batchMode, recordingOrder)
        )
    }

    private fun getVideoFile(sessionName: String, recordingOrder: String): FilePart {
        return FilePart(
            "video_data",
            FileUtils.videoFile(false, sessionName, recordingOrder)
        )
    }

    private fun getEventsFile(eventsContent: String): StringPart {
        return StringPart("event_data", eventsContent)
    }

    /**
     * The text is trimmed before parsing, so "1500\n" gives 1500. Null or empty text throws
     * InvalidDurationException, and non-numeric text throws NumberFormatException; either aborts
     * the bundle.
     */
    private fun readDuration(sessionName: String, recordingOrder: String): Long {
        val data = FileUtils.readText(
            FileUtils.durationFile(
                false, sessionName, recordingOrder
            )
        )
        return when {
            data.isNullOrEmpty() -> throw InvalidDurationException()
            else -> data.trim().toLong()
        }
    }

    /**
     * Null text throws MissingFileException. Empty text passes here but later fails in the
     * JSONObject constructor.
     */
    private fun getRecordJSON(sessionName: String, recordingOrder: String): String {
        return FileUtils.readText(
            FileUtils.folderSize.fileFor(
                false, sessionName, recordingOrder
            )
        ) ?: throw MissingFileException()
    }

    /**
     * Both files are read before the session lookup, so a missing file fails first. A null
     * session.recording throws from !! and is caught by uploadRecording like the other errors.
     */
    private fun buildRecordingBundle(batchMode: Boolean, sessionName: String, recordingOrder: String): RecordingDataBundle {
        val recordJSONContent = getRecordJSON(sessionName, recordingOrder)
        val duration = readDuration(sessionName, recordingOrder)
        val session = getNamedSession(batchMode, sessionName)
        val recording = getNamedRecording(batchMode, recordingOrder, sessionName)
        if (session == null || recording == null) {
            throw MissingSessionException()
        }
        val recordingServerHost = WriterHostFormatter.formatRecordingHost(session.recording!!.writerHost)
        return RecordingDataBundle(
            recordingServerHost,
            mutableListOf<MultipartPart>().apply {
                add(getVideoFile(sessionName, recordingOrder))
                add(getEventsFile(recordJSONContent))
                // The same JSON text is sent twice: raw as event_data, and parsed into RecordData
                // and re-serialized as record_data.
                RecordData.fromRecordJSON(recordingOrder, JSONObject(recordJSONContent)).let {
                    add(StringPart("record_data", jsonConversionHandler.toJson(it)))
                }
            },
            mutableListOf<Query>().apply {
                // A null rid or vid throws inside apply, which abandons the whole bundle rather
                // than sending a partial query list.
                add(Query("group", session.options.storeGroup))
                add(Query("rid", recording.rid ?: throw MissingSessionException()))
                add(Query("vid", visitorUtils.getVid(sessionName) ?: throw MissingSessionException()))
                add(Query("serverHost", server.host))
                add(Query("duration", duration))
            }
        )
    }

    /**
     * Runs after a response. It deletes the segment folder and its folder-size file, then either
     * disables the cache fallback in batch mode or cleans up the session. cacheHandler is reset
     * only if a vid still exists, that is, when cleanupSession did not clear it.
     */
    private fun handleVideoRecordingUpload(sessionName: String, batchMode: Boolean, recordingOrder: String) {
        val videoFolderFile = FileUtils.sessionFolder(true, false, sessionName, recordingOrder)
        val videoFolderSizeFile = FileUtils.folderSize.folderFor(true, false, sessionName, recordingOrder)
        FileUtils.delete(videoFolderFile)
        FileUtils.delete(videoFolderSizeFile)
        Logger.log(-1, TAG, "videoFolderPath=[${videoFolderFile.path}]")
        if (batchMode) {
            cacheHandler.setFallbackEnabled(false)
        } else {
            cleanupSession(sessionName)
            if (visitorUtils.getVid(sessionName) != null) {
                cacheHandler.reset()
            }
        }
    }

    /**
     * In batch mode the cache fallback is enabled; otherwise the session is cleaned up even though
     * nothing was sent.
     */
    private fun onRecordingBundleFailed(batchMode: Boolean, sessionName: String) {
        if (batchMode) {
            cacheHandler.setFallbackEnabled(true)
        } else {
            cleanupSession(sessionName)
        }
    }

    private fun onRecordingUploadFailed(batchMode: Boolean) {
        if (batchMode) {
            cacheHandler.onUploadFailed()
        }
    }

    /**
     * Either eventsBatchFile or batchFileList names the local data to delete after success; when
     * eventsBatchFile is null outside batch mode, the whole list is deleted.
     */
    fun uploadEventsBatch(
        eventsBatchFile: File?, batchFileList: Array<File>?,
        eventsRequest: EventsRequest, batchMode: Boolean, recordingOrder: String, sessionName: String
    ) {
        if (isUploadBlocked(batchMode)) {
            return
        }
        val batchBundle: EventsBatchBundle
        try {
            batchBundle = buildEventsBatch(eventsRequest, batchMode, recordingOrder, sessionName)
        } catch (ex: Exception) {
            // A build failure deletes the batch file and calls cacheHandler.complete whatever
            // batchMode is, so that batch is dropped rather than retried.
            cleanupBatchFile(eventsBatchFile)
            return
        }
        recorderApiHandler.initPendingSession()
        restHandler.sendEvents(
            batchBundle.url,
            batchBundle.events,
            batchBundle.queries,
            ResultAdapter(object : ResultListener<AckResponse> {
                override fun onSuccess(responseBody: AckResponse) {
                    handleEventsBatchResponse(batchMode, eventsBatchFile, batchFileList)
                }

                override fun onError() {
                    onEventsRestUploadFailed(batchMode)
                }

            })
        )
    }

    private fun onEventsRestUploadFailed(batchMode: Boolean) {
        Logger.warn(-1, TAG, "Upload events batch rest call failed -> fallback")
        if (batchMode) {
            cacheHandler.onUploadFailed()
        }
    }

    /**
     * Deletes the session archive and clears the vid only once neither the session data file nor
     * the session folder exists. If either one remains, nothing changes.
     */
    fun cleanupSession(sessionId: String) {
        val hasSessionData = FileUtils.exists(
            FileUtils.sessionDataFile(
                true, false, sessionId
            )
        )
        val hasSessionFolder = FileUtils.exists(
            FileUtils.sessionFolder(
                true, false, sessionId
            )
        )
        if (!hasSessionData && !hasSessionFolder) {
            FileUtils.delete(
                FileUtils.sessionArchive(
                    true, false, sessionId
                )
            )
            visitorUtils.clearVid(sessionId)
        }
    }

    /**
     * In batch mode a null eventsBatchFile deletes nothing, and complete is still called.
     */
    private fun handleEventsBatchResponse(batchMode: Boolean, eventsBatchFile: File?, batchFileList: Array<File>?) {
        if (batchMode) {
            eventsBatchFile?.let { FileUtils.delete(it) }
            cacheHandler.complete()
        } else {
            Logger.log(-1, TAG, "Upload events batch response batchPath=[$eventsBatchFile]")
            if (eventsBatchFile != null) {
                FileUtils.delete(eventsBatchFile)
            } else {
                FileUtils.folderSize.deleteAll(batchFileList)
            }
        }
    }

    /**
     * Unlike buildRecordingBundle, this looks up the current session and recording instead of
     * named ones and uses the analytics writer host. It also sends sid and the settings key.
     */
    private fun buildEventsBatch(eventsRequest: EventsRequest, batchMode: Boolean, recordingOrder: String, sessionName: String): EventsBatchBundle {
        val session = getSession(batchMode)
        val recording = getRecording(batchMode, recordingOrder)
        if (session == null || recording == null) {
            throw MissingSessionException()
        }
        return EventsBatchBundle(
            WriterHostFormatter.formatHost(session.analytics!!.writerHost),
            eventsRequest.events,
            mutableListOf<Query>().apply {
                add(Query("rid", recording.rid ?: throw MissingSessionException()))
                add(Query("sid", recording.sid ?: throw MissingSessionException()))
                add(Query("vid", visitorUtils.getVid(sessionName) ?: throw MissingSessionException()))
                add(Query("key", SettingsStore.getSettingKey()))
                add(Query("group", session.options.storeGroup))
            }
        )
    }

    /**
     * Delete errors are ignored so that cacheHandler.complete always runs.
     */
    private fun cleanupBatchFile(eventsBatchFile: File?) {
        eventsBatchFile?.let {
            try {
                FileUtils.delete(it)
            } catch (e: Exception) {
                // Nothing to do here
            }
        }
        cacheHandler.complete()
    }

    /**
     * Returns true when the upload has to be skipped: no Wi-Fi and mobile data not allowed.
     */
    private fun isUploadBlocked(batchMode: Boolean): Boolean {
        // A null options object counts as mobile data not allowed, so without Wi-Fi the upload is
        // skipped.
        if (SettingsStore.getOptions()?.mobileData == true || ConnectionInfo.isWifiConnected()) {
            return false
        }
        Logger.log(-1, TAG, "Cannot upload recording data -> no WIFI && mobile not allowed")
        if (batchMode) {
            cacheHandler.onUploadFailed()
        }
        return true
    }
}
