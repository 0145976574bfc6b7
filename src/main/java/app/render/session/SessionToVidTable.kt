/*
 * Tracks a nullable list of session entries: it adds a session key only when the key is absent,
 * removes entries by key, and copies a vid to every entry that shares the target's vid hash. The
 * list is created on the first add, and JSON conversion hands each entry to SessionToVidHash.
 */
package app.render.session

import app.render.json.toJsonArray
import app.render.json.toJsonObjects
import app.json.JsonDeserializer
import app.json.JsonSerializable
import org.json.JSONObject

data class SessionToVidTable(
    var sessionHashes: MutableList<SessionToVidHash>?
) : JsonSerializable {
    fun findVidBySessionKey(sessionKey: String): String? {
        // Yields null for a null list, for an unmatched key, or for a match that has no vid yet.
        return sessionHashes?.find { it.sessionKey == sessionKey }?.vid
    }

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("sessionHashes", sessionHashes?.toJsonArray())
        }
    }

    fun addSession(sessionKey: String, vidHash: String) {
        // A null list does not compare equal to true, so the first add creates the list; an
        // existing key keeps its original vidHash.
        if (sessionHashes?.any { it.sessionKey == sessionKey } != true) {
            if (sessionHashes == null) sessionHashes = mutableListOf()

            sessionHashes?.add(
                SessionToVidHash(
                    sessionKey = sessionKey,
                    vidHash = vidHash
                )
            )
        }
    }

    fun updateVid(vid: String, sessionKey: String) {
        // Example: with entries A(h1), B(h1) and C(h2), updating A's key sets the vid on A and B
        // only, and an unknown key changes nothing.
        sessionHashes?.firstOrNull { it.sessionKey == sessionKey }?.apply {
            this.vid = vid
            // Every session sharing this vidHash gets the same vid
            val sessionVidHash = this.vidHash
            sessionHashes?.filter { it.vidHash == sessionVidHash }?.forEach {
                it.vid = vid
            }
        }
    }

    fun removeSession(sessionKey: String) {
        val removedHash =
            sessionHashes?.firstOrNull { it.sessionKey == sessionKey } ?: return
        sessionHashes?.remove(removedHash)
    }

    companion object: JsonDeserializer<SessionToVidTable?> {
        override fun fromJson(json: JSONObject): SessionToVidTable? {
            // toJson leaves the key out for a null list, which reads back as a null list.
            if (json.isNull("sessionHashes")) return SessionToVidTable(null)
            val sessionsArray = json.getJSONArray("sessionHashes")
            val sessionHashes = sessionsArray
                .toJsonObjects()
                .map(SessionToVidHash.Companion::fromJson)
            return SessionToVidTable(sessionHashes.toMutableList())
        }
    }
}
