/*
 * Keeps a recording's scalar metadata apart from its event lists, and adds the order back when the
 * record is written.
 */
package app.recording.data

import app.json.JsonSerializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * A recording's metadata: its order and the record JSON's entries that are not lists of events.
 */
class RecordData(val order: String, private val metadata: JSONObject) : JsonSerializable {

    /**
     * Works on a copy made through toString, so adding "order" never changes the held metadata; an
     * "order" key already in the metadata is overwritten.
     */
    override fun toJson(): JSONObject = JSONObject(metadata.toString()).put("order", order)

    companion object {
        fun fromRecordJSON(order: String, record: JSONObject): RecordData {
            val metadata = JSONObject()
            // Every value that is not a JSONArray is kept. For example, {"fps":10,"events":[…]}
            // keeps only fps.
            record.keys().forEach { key ->
                record.get(key).takeIf { it !is JSONArray }?.let { metadata.put(key, it) }
            }
            return RecordData(order, metadata)
        }
    }
}
