/*
 * Converts between lists of models and JSON arrays.
 */
package app.render.json

import app.json.JsonSerializable
import org.json.JSONArray
import org.json.JSONObject

fun List<JsonSerializable>.toJsonArray(): JSONArray =
    JSONArray().also { array -> forEach { array.put(it.toJson()) } }

/**
 * Throws JSONException if any element is not a JSON object.
 */
fun JSONArray.toJsonObjects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }
