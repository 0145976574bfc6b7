/*
 * Marks models that write themselves as a JSONObject, which JsonConversionHandler and toJsonArray
 * call.
 */
package app.json

import org.json.JSONObject

interface JsonSerializable {
    fun toJson(): JSONObject
}
