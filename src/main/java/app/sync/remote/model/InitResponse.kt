/*
 * Holds the init reply's ok flag together with sid and rid. Only ok is required, so fromJson
 * throws without it. A missing sid or rid becomes null, and toJson then leaves that key out, so
 * the two methods round-trip.
 */
package app.sync.remote.model

import app.json.JsonDeserializer
import app.json.JsonField
import app.json.JsonSerializable
import org.json.JSONObject

data class InitResponse(
    override val ok: Boolean,
    val sid: String?,
    val rid: String?
) : BaseResponse(), JsonSerializable {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("ok", ok)
        putOpt("sid", sid)
        putOpt("rid", rid)
    }

    companion object : JsonDeserializer<InitResponse> {
        val CONSISTENCY_LIST = listOf(
            JsonField("ok", required = true),
            JsonField("sid", required = false),
            JsonField("rid", required = false)
        )

        override fun fromJson(json: JSONObject) =
            InitResponse(json.getBoolean("ok"), json.optString("sid", null), json.optString("rid", null))
    }
}
