/*
 * Models a connection-type event with a millisecond timestamp that round-trips through JSON.
 * toJson writes the keys "connection" and "time", and the companion's fromJson reads those same
 * keys back. Equality and hashing use both fields, so two events with the same connection type but
 * different times are not equal.
 */
package app.connectivity.event

import app.json.JsonDeserializer
import app.json.JsonSerializable
import app.settings.JsonUtils
import app.render.session.JsonEvent
import org.json.JSONObject

class ConnectionEvent(
    internal val connection: String,
    override var time: Long = System.currentTimeMillis()
) :
    JsonEvent<String>(), JsonSerializable {

    override fun value(): String = connection

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("connection", connection)
        json.put("time", time)
        return json
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConnectionEvent) return false

        if (connection != other.connection) return false
        if (time != other.time) return false

        return true
    }

    override fun hashCode(): Int {
        var result = connection.hashCode()
        // The standard 31 multiplier combines both fields, matching the fields that equals
        // compares.
        result = 31 * result + time.hashCode()
        return result
    }

    override fun toString(): String {
        // Falls back to "undefined" when the JSON helper returns null.
        return JsonUtils.toJsonString(toJson()) ?: "undefined"
    }

    companion object : JsonDeserializer<ConnectionEvent> {

        /**
         * getString and getLong throw JSONException when a key is missing or cannot be converted,
         * so partial JSON is rejected rather than defaulted.
         */
        override fun fromJson(json: JSONObject): ConnectionEvent {
            val connection = json.getString("connection")
            val time = json.getLong("time")
            return ConnectionEvent(connection, time)
        }
    }
}
