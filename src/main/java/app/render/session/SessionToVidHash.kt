/*
 * Links a session key to a vid hash and an optional vid, and converts it to and from a JSONObject.
 */
package app.render.session

import app.json.JsonDeserializer
import app.json.JsonSerializable
import org.json.JSONObject

data class SessionToVidHash(
    val sessionKey: String,
    val vidHash: String,
    var vid: String? = null
) : JsonSerializable {
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("sessionKey", sessionKey)
            put("vidHash", vidHash)
            // putOpt skips a null vid, so the key is absent from the output.
            putOpt("vid", vid)
        }
    }

    companion object: JsonDeserializer<SessionToVidHash> {
        override fun fromJson(json: JSONObject): SessionToVidHash {
            val sessionKey = json.getString("sessionKey")
            val vidHash = json.getString("vidHash")
            // A missing vid key yields the null fallback, which matches what toJson writes.
            val vid = json.optString("vid", null)
            return SessionToVidHash(sessionKey, vidHash, vid)
        }
    }
}
