/*
 * Captures a keyboard show or hide together with the frame it covers, and converts the event to
 * and from JSON by nesting the frame through ViewFrame.
 */
package app.replay.session.events

import app.core.json.JsonParser
import app.core.json.JsonSerializable
import org.json.JSONObject

/**
 * The soft keyboard shown or hidden ([type] "show" or "hide"), with the frame it covers.
 */
data class KeyboardEvent @JvmOverloads constructor(
    val type: String,
    val viewFrame: ViewFrame,
    var time: Long = System.currentTimeMillis()
) : JsonSerializable {

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("type", type)
            put("time", time)
            put("viewFrame", viewFrame.toJson())
        }
    }

    companion object : JsonParser<KeyboardEvent> {
        /**
         * The time comes from the JSON, so the current-time default applies only to newly created
         * events.
         */
        override fun fromJson(json: JSONObject): KeyboardEvent {
            return KeyboardEvent(
                json.getString("type"),
                ViewFrame.fromJson(json.getJSONObject("viewFrame")),
                json.getLong("time")
            )
        }
    }
}
