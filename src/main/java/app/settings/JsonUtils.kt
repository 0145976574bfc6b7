/*
 * Turns a JSONObject into text, giving null instead of throwing if that fails.
 */
package app.settings

import org.json.JSONObject

object JsonUtils {

    fun toJsonString(json: JSONObject): String? =
        try {
            json.toString()
        } catch (e: Exception) {
            null
        }
}
