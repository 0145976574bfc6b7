/*
 * Holds a width and height pair with value equality and JSON conversion. toJson writes the two
 * fields and the companion's fromJson reads them back.
 */
package sensitive.mask

import app.json.JsonDeserializer
import app.json.JsonField
import app.json.JsonSerializable
import org.json.JSONObject

class VideoSize(private var width: Int, private var height: Int): JsonSerializable {

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is VideoSize) {
            return false
        }
        return other.width == width && other.height == height
    }

    override fun hashCode(): Int {
        // This hash is built from the same two fields that equals compares, so equal sizes hash
        // alike.
        return width * 31 + height
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("width", width)
        json.put("height", height)
        return json
    }

    fun getHeight(): Int {
        return height
    }

    fun getWidth(): Int {
        return width
    }

    companion object: JsonDeserializer<VideoSize>
    {
        val FIELDS = listOf(
            JsonField("width", required = false),
            JsonField("height", required = false)
        )

        /**
         * JSONObject.getInt throws JSONException when a key is missing or not numeric, so both
         * fields must be present here.
         */
        override fun fromJson(json: JSONObject): VideoSize {
            return VideoSize(
                json.getInt("width"),
                json.getInt("height")
            )
        }
    }
}
