/*
 * Parses and writes the check-in reply. fromJson throws a JSONException when ok, options or
 * consent is missing. A missing vid, visitorUrl, recording or analytics becomes null, and a
 * missing isRecordingAllowed becomes false. Each nested type pairs a toJson and a fromJson that
 * mirror each other. Its CONSISTENCY_LIST marks as required exactly the keys that its fromJson
 * reads with a throwing getter.
 */
package app.sync.remote.model

import app.json.JsonDeserializer
import app.json.JsonField
import app.json.JsonSerializable
import org.json.JSONObject

/**
 * The check-in reply: the visitor id and the settings the server gives this app.
 */
data class CheckResponse(
    override val ok: Boolean,
    val vid: String?,
    val isRecordingAllowed: Boolean,
    val visitorUrl: String?,
    val recording: RecordingInfo?,
    val analytics: AnalyticsInfo?,
    val options: OptionsSettings,
    val consent: ApiSettings
) : BaseResponse(), JsonSerializable {

    /**
     * putOpt skips null values, so a null vid or recording leaves its key out. fromJson reads an
     * absent key back as null, so toJson followed by fromJson gives an equal object.
     */
    override fun toJson(): JSONObject = JSONObject().apply {
        put("ok", ok)
        putOpt("vid", vid)
        put("isRecordingAllowed", isRecordingAllowed)
        putOpt("visitorUrl", visitorUrl)
        putOpt("recording", recording?.toJson())
        putOpt("analytics", analytics?.toJson())
        put("options", options.toJson())
        put("consent", consent.toJson())
    }

    companion object : JsonDeserializer<CheckResponse> {
        /**
         * optJSONObject returns null for a value that is not an object, so a recording or
         * analytics of the wrong type becomes null instead of throwing.
         */
        override fun fromJson(json: JSONObject) = CheckResponse(
            json.getBoolean("ok"),
            json.optString("vid", null),
            json.optBoolean("isRecordingAllowed"),
            json.optString("visitorUrl", null),
            json.optJSONObject("recording")?.let(RecordingInfo::fromJson),
            json.optJSONObject("analytics")?.let(AnalyticsInfo::fromJson),
            OptionsSettings.fromJson(json.getJSONObject("options")),
            ApiSettings.fromJson(json.getJSONObject("consent"))
        )
    }

    data class RecordingInfo(val writerHost: String, val sensitive: Boolean) : JsonSerializable {
        override fun toJson(): JSONObject = JSONObject().put("writerHost", writerHost).put("sensitive", sensitive)

        companion object : JsonDeserializer<RecordingInfo> {
            // Only writerHost is marked required, matching fromJson, where writerHost is read with
            // the throwing getString and sensitive with optBoolean.
            val CONSISTENCY_LIST = listOf(JsonField("writerHost", required = true), JsonField("sensitive", required = false))

            // A missing sensitive reads as false.
            override fun fromJson(json: JSONObject) = RecordingInfo(json.getString("writerHost"), json.optBoolean("sensitive"))
        }
    }

    data class AnalyticsInfo(val writerHost: String) : JsonSerializable {
        override fun toJson(): JSONObject = JSONObject().put("writerHost", writerHost)

        companion object : JsonDeserializer<AnalyticsInfo> {
            val CONSISTENCY_LIST = listOf(JsonField("writerHost", required = true))

            override fun fromJson(json: JSONObject) = AnalyticsInfo(json.getString("writerHost"))
        }
    }

    /**
     * A null mobileData means the server said nothing, which uploads treat as not allowed.
     */
    data class OptionsSettings(
        val recordNetwork: Boolean,
        val mobileData: Boolean?,
        val storeGroup: String,
        val canSwitchRenderingMode: Boolean,
        val mobileRenderingMode: String?
    ) : JsonSerializable {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("recordNetwork", recordNetwork)
            // A null mobileData is left out, so fromJson's has check gives back null rather than
            // false.
            putOpt("mobileData", mobileData)
            put("storeGroup", storeGroup)
            put("canSwitchRenderingMode", canSwitchRenderingMode)
            putOpt("mobileRenderingMode", mobileRenderingMode)
        }

        companion object : JsonDeserializer<OptionsSettings> {
            /**
             * storeGroup is the only key marked required, because fromJson reads it with getString
             * and reads every other key with an opt getter or a has check.
             */
            val CONSISTENCY_LIST = listOf(
                JsonField("recordNetwork", required = false),
                JsonField("mobileData", required = false),
                JsonField("storeGroup", required = true),
                JsonField("canSwitchRenderingMode", required = false),
                JsonField("mobileRenderingMode", required = false)
            )

            /**
             * mobileData uses has and getBoolean instead of optBoolean to keep "absent" apart from
             * "false". A present value that getBoolean cannot read as a boolean throws.
             */
            override fun fromJson(json: JSONObject) = OptionsSettings(
                json.optBoolean("recordNetwork"),
                if (json.has("mobileData")) json.getBoolean("mobileData") else null,
                json.getString("storeGroup"),
                json.optBoolean("canSwitchRenderingMode"),
                json.optString("mobileRenderingMode", null)
            )
        }
    }

    data class ApiSettings(val api: Boolean) : JsonSerializable {
        override fun toJson(): JSONObject = JSONObject().put("api", api)

        companion object : JsonDeserializer<ApiSettings> {
            val CONSISTENCY_LIST = listOf(JsonField("api", required = true))

            // api is required. A consent object without it makes this throw, which also fails the
            // whole CheckResponse parse.
            override fun fromJson(json: JSONObject) = ApiSettings(json.getBoolean("api"))
        }
    }
}
