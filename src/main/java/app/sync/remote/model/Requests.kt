/*
 * Defines the bodies the SDK sends for check-in, init, session update and identify, and each one
 * turns itself into a JSONObject. EventsRequest only holds a list of events.
 */
package app.sync.remote.model

import app.analytics.event.Event
import app.json.JsonSerializable
import org.json.JSONObject

data class CheckRequest(
    val settingKey: String,
    val visitorId: String?,
    val identifier: String?,
    val customAttributes: JSONObject?,
    val appVersion: String?
) : JsonSerializable {
    /**
     * settingKey is always written. Every nullable field goes through putOpt, so a null leaves the
     * key out instead of writing a JSON null.
     */
    override fun toJson(): JSONObject = JSONObject().apply {
        put("settingKey", settingKey)
        putOpt("visitorId", visitorId)
        putOpt("identifier", identifier)
        putOpt("customAttributes", customAttributes)
        putOpt("appVersion", appVersion)
    }
}

/**
 * key and visitorId are always sent. writerUrl is omitted when it is null.
 */
data class InitRequest(val key: String, val visitorId: String, val writerUrl: String?) : JsonSerializable {
    override fun toJson(): JSONObject =
        JSONObject().put("key", key).put("visitorId", visitorId).putOpt("writerUrl", writerUrl)
}

/**
 * Sends the referrer of a running session.
 */
data class UpdateRequest(
    val visitorId: String,
    val sid: String,
    val referrerUrl: String?,
    val referrerMedium: String?
) : JsonSerializable {
    /**
     * visitorId and sid are always present. A missing referrer URL or medium simply drops that
     * key.
     */
    override fun toJson(): JSONObject = JSONObject().apply {
        put("visitorId", visitorId)
        put("sid", sid)
        putOpt("referrerUrl", referrerUrl)
        putOpt("referrerMedium", referrerMedium)
    }
}

/**
 * identifier and properties are left out of the body when they are null.
 */
data class IdentifyRequest(val visitorId: String, val identifier: String?, val properties: JSONObject?) : JsonSerializable {
    override fun toJson(): JSONObject =
        JSONObject().put("visitorId", visitorId).putOpt("identifier", identifier).putOpt("properties", properties)
}

data class EventsRequest(val events: List<Event>)
