/*
 * Lets a model companion parse JSON, with a text overload that turns every failure into null.
 */
package app.json

import org.json.JSONException
import org.json.JSONObject

/**
 * Implemented by the companions of the JSON models, which JsonConversionHandler finds by reflection.
 */
interface JsonDeserializer<T> {
    /**
     * May throw JSONException, for example on a missing required key; the text overload turns that
     * into null.
     */
    fun fromJson(json: JSONObject): T

    /**
     * Parses JSON text, such as a reply body; empty text, malformed text or a missing required key
     * gives null.
     */
    fun fromJson(text: String?): T? =
        if (text.isNullOrBlank()) null else try {
            fromJson(JSONObject(text))
        } catch (e: JSONException) {
            null
        }
}
