/*
 * Represents a single header as a name/value pair that converts to and from a JSON object with the
 * keys "name" and "value".
 */
package app.network.header

import app.json.JsonDeserializer
import app.json.JsonSerializable
import org.json.JSONObject

data class InterceptedHeader(
        val name:String,
        val value:String
) : JsonSerializable {

    /**
     * Deserializes an [InterceptedHeader] from JSON
     */
    companion object : JsonDeserializer<InterceptedHeader> {
        /**
         * Throws a JSONException if either key is missing.
         */
        override fun fromJson(json: JSONObject): InterceptedHeader {
            val name = json.getString("name")
            val value = json.getString("value")
            return InterceptedHeader(name, value)
        }
    }

    /**
     * Writes the same keys fromJson reads, so its output can be read back.
     */
    override fun toJson(): JSONObject {
        val root = JSONObject()
        return root.apply {
            put("name", name)
            put("value", value)
        }
    }
}
