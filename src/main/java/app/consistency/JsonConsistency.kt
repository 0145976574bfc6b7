/*
 * Checks stored JSON text against a list of fields before that text is trusted.
 */
package app.consistency

import app.json.JsonField
import org.json.JSONException
import org.json.JSONObject

object JsonConsistency {

    /**
     * True when nothing is stored, or when the stored text parses and holds every required field.
     */
    fun isConsistent(storedJson: String?, fields: List<JsonField>): Boolean {
        // With nothing stored there is nothing to contradict, so the check passes.
        if (storedJson.isNullOrEmpty()) return true
        return try {
            val json = JSONObject(storedJson)
            // Optional fields never fail the check. For example, {"a":1} with a required "b" gives
            // false.
            fields.all { !it.required || json.has(it.name) }
        } catch (e: JSONException) {
            false
        }
    }
}
