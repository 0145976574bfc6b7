/*
 * Converts models to JSON text, and parses text back through each class's companion deserializer.
 */
package app.sync.json

import app.json.JsonDeserializer
import app.json.JsonSerializable
import app.render.json.toJsonArray

class JsonConversionHandler {

    /**
     * Writes a JsonSerializable as a JSON object, or a list of them as a JSON array.
     */
    fun toJson(data: Any): String = when (data) {
        is JsonSerializable -> data.toJson().toString()
        is List<*> -> data.filterIsInstance<JsonSerializable>().toJsonArray().toString()
        else -> throw IllegalArgumentException("Cannot convert ${data.javaClass.name} to JSON")
    }

    /**
     * Parses through the class's companion JsonDeserializer; empty text gives null.
     */
    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        // Relies on the Kotlin companion's static field named Companion; a class without one
        // throws NoSuchFieldException.
        @Suppress("UNCHECKED_CAST")
        val deserializer = clazz.getField("Companion").get(null) as JsonDeserializer<T>
        return deserializer.fromJson(json)
    }
}
