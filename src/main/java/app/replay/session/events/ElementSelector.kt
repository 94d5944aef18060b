/*
 * Holds one recorded interaction with a view and turns it into JSON and back. The nested frame is
 * written by ViewFrame's own toJson and parsed by ViewFrame.fromJson, so both sides must agree on
 * its shape. An id is generated when none is given, and fromJson passes the stored one so that a
 * parsed selector keeps its identity.
 */
package app.replay.session.events

import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.image.display.RandomIdGenerator
import org.json.JSONObject

/**
 * A click or focus change on one view. [type] is "click", "focus_start" or "focus_exit";
 * [viewFrame] is scaled and [time] rebased in place by SessionRecording.
 */
data class ElementSelector(
    val viewFrame: ViewFrame,
    val selectorName: String,
    val activityName: String,
    val viewName: String,
    val type: String,
    var time: Long,
    var duration: Long,
    val id: String = RandomIdGenerator.generateSalt()
) : JsonSerializable {

    /**
     * The frame is nested as an object, not flattened, so fromJson must read it back with
     * getJSONObject.
     */
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("type", type)
            put("selectorName", selectorName)
            put("viewName", viewName)
            put("activityName", activityName)
            put("time", time)
            put("duration", duration)
            put("viewFrame", viewFrame.toJson())
        }
    }

    companion object : JsonParser<ElementSelector> {
        override fun fromJson(json: JSONObject): ElementSelector {
            // The arguments follow constructor order, not the key order toJson writes, and
            // getString or getLong throws if a key is missing.
            return ElementSelector(
                ViewFrame.fromJson(json.getJSONObject("viewFrame")),
                json.getString("selectorName"),
                json.getString("activityName"),
                json.getString("viewName"),
                json.getString("type"),
                json.getLong("time"),
                json.getLong("duration"),
                json.getString("id")
            )
        }
    }
}
