/*
 * Reads and rewrites the stored table of sessions and visitor ids on every call, persisting it
 * through SettingsStore after each change. The latest vid hash groups sessions and is created once
 * if it is absent.
 */
package app.settings

import app.render.session.SessionToVidTable
import java.util.UUID

/**
 * Keeps the visitor id of each session in the SessionToVidTable that SettingsStore persists. The
 * sessions saved under the same latest vid hash belong to one visitor.
 */
class VisitorUtils {

    fun saveVid(vid: String, sessionName: String) {
        val table = readTable()
        // The session is filed under the latest hash before its vid is set, so the later lookup by
        // hash can find it.
        table.addSession(sessionName, latestVidHash())
        table.updateVid(vid, sessionName)
        SettingsStore.setVidHashTable(table)
    }

    fun getVid(sessionName: String): String? = readTable().findVidBySessionKey(sessionName)

    /**
     * The session's own vid, else a vid known to the group of the latest vid hash.
     */
    fun findVisitorId(sessionName: String): String? {
        val table = readTable()
        val hash = SettingsStore.getLatestVidHash()
        return table.findVidBySessionKey(sessionName)
            ?: table.sessionHashes?.firstOrNull { it.vidHash == hash && it.vid != null }?.vid
    }

    fun clearVid(sessionName: String) {
        val table = readTable()
        table.removeSession(sessionName)
        SettingsStore.setVidHashTable(table)
    }

    /**
     * With nothing stored, an empty table is used, and it is persisted at the next save.
     */
    private fun readTable() = SettingsStore.getVidHashTable() ?: SessionToVidTable(mutableListOf())

    /**
     * Generated and persisted on first need, so later sessions join the same group.
     */
    private fun latestVidHash(): String =
        SettingsStore.getLatestVidHash() ?: UUID.randomUUID().toString().also { SettingsStore.setLatestVidHash(it) }
}
