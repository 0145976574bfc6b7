package app.anr

import app.recording.upload.RecordingUploader
import app.recording.upload.SessionStarter
import app.sync.json.JsonConversionHandler

/**
 * Held by ServiceLocator with the same recorder, upload and JSON handlers as ANR tracking.
 */
internal class CrashTrackingHandler(
    val recorder: SessionStarter,
    val upload: RecordingUploader,
    val json: JsonConversionHandler
)
