/*
 * Builds the SDK's file paths under the app's files or cache directory, keeping trial sessions
 * under their own subfolder. It also has small file helpers for reading, checking and recursive
 * deletion.
 */
package app.settings

import java.io.File

/**
 * The on-disk layout of sessions and recordings, under the app's files dir (internal) or its cache
 * dir, with trial sessions kept apart:
 * recorder[/trial]/sessions/<session>/<order>/{video.mp4, duration.txt}, sessions/<session>.data,
 * archives/<session>.zip and size/<session>/<order>/record.json.
 */
object FileUtils {

    /**
     * For example, (false, true, "s1", "2") gives cacheDir/recorder/trial/sessions/s1/2, and a
     * null order gives the session folder itself.
     */
    fun sessionFolder(internal: Boolean, trial: Boolean, sessionName: String, recordingOrder: String? = null): File {
        val folder = File(root(internal, trial), "sessions/$sessionName")
        return if (recordingOrder == null) folder else File(folder, recordingOrder)
    }

    /**
     * Video and duration files always live in internal storage.
     */
    fun videoFile(trial: Boolean, sessionName: String, recordingOrder: String) =
        File(sessionFolder(true, trial, sessionName, recordingOrder), "video.mp4")

    fun durationFile(trial: Boolean, sessionName: String, recordingOrder: String) =
        File(sessionFolder(true, trial, sessionName, recordingOrder), "duration.txt")

    fun sessionDataFile(internal: Boolean, trial: Boolean, sessionName: String) =
        File(root(internal, trial), "sessions/$sessionName.data")

    fun sessionArchive(internal: Boolean, trial: Boolean, sessionName: String) =
        File(root(internal, trial), "archives/$sessionName.zip")

    /**
     * Gives null for missing paths and for directories.
     */
    fun readText(file: File): String? = if (file.isFile) file.readText() else null

    fun exists(file: File) = file.exists()

    /**
     * Deletes folders with all their contents, and returns false if anything was left behind.
     */
    fun delete(file: File) = file.deleteRecursively()

    /**
     * All paths depend on appContext, so they cannot be built before it is set.
     */
    private fun root(internal: Boolean, trial: Boolean): File {
        val context = ContextExtractor.appContext
        return File(if (internal) context.filesDir else context.cacheDir, if (trial) "recorder/trial" else "recorder")
    }

    /**
     * The size folder of each recording, which holds its record JSON.
     */
    val folderSize = SizeFolders()

    /**
     * The internal constructor keeps other modules from creating it, so they use folderSize.
     */
    class SizeFolders internal constructor() {
        fun folderFor(internal: Boolean, trial: Boolean, sessionName: String, recordingOrder: String) =
            File(root(internal, trial), "size/$sessionName/$recordingOrder")

        fun fileFor(trial: Boolean, sessionName: String, recordingOrder: String) =
            File(folderFor(true, trial, sessionName, recordingOrder), "record.json")

        // A null array, as File.listFiles gives for a missing folder, does nothing.
        fun deleteAll(files: Array<File>?) {
            files?.forEach { delete(it) }
        }
    }
}
