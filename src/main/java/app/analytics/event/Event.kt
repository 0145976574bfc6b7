/*
 * Models one named, timed analytics event and writes it as a JSON object for serialization.
 */
package app.analytics.event

import app.json.JsonSerializable
import org.json.JSONObject

/**
 * An analytics event of the session, such as an ANR report.
 */
class Event(val name: String, val time: Long, val properties: JSONObject?) : JsonSerializable {

    /**
     * putOpt leaves out the "properties" key entirely when properties is null.
     */
    override fun toJson(): JSONObject =
        JSONObject().put("name", name).put("time", time).putOpt("properties", properties)
}
