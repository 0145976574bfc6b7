/*
 * Holds a reply that carries only ok. fromJson throws a JSONException when ok is missing, because
 * getBoolean requires the key.
 */
package app.sync.remote.model

import app.json.JsonDeserializer
import app.json.JsonSerializable
import org.json.JSONObject

data class AckResponse(override val ok: Boolean) : BaseResponse(), JsonSerializable {

    override fun toJson(): JSONObject = JSONObject().put("ok", ok)

    companion object : JsonDeserializer<AckResponse> {
        override fun fromJson(json: JSONObject) = AckResponse(json.getBoolean("ok"))
    }
}
