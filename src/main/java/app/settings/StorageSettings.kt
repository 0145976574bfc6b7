/*
 * Defines the stored disk-size limit with its JSON form and consistency rules.
 */
package app.settings

import app.json.JsonDeserializer
import app.json.JsonField
import app.json.JsonSerializable
import org.json.JSONObject

object StorageSettings {

    /**
     * The size, in bytes, that the SDK's recordings may take on disk.
     */
    data class FolderSize(val bytes: Long) : JsonSerializable {
        override fun toJson(): JSONObject = JSONObject().put("bytes", bytes)

        companion object : JsonDeserializer<FolderSize> {
            // Lets JsonConsistency reject stored text that lacks "bytes".
            val consistencyList = listOf(JsonField("bytes", required = true))

            // getLong throws on a missing key, which the text overload of fromJson turns into
            // null.
            override fun fromJson(json: JSONObject) = FolderSize(json.getLong("bytes"))
        }
    }
}
