package app.replay.session.events

import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.image.display.RandomIdGenerator
import org.json.JSONObject

/**
 * A screen shown or left. [type] is "activity" or "fragment", [state] "start" or an exit state,
 * and [duration] is -1 for a start. The [id] is also the id of the matching ScreenEvent.
 */
data class ActiveView @JvmOverloads constructor(
    var time: Long,
    val name: String,
    val type: String,
    val state: String,
    val duration: Long,
    val id: String = RandomIdGenerator.generateSalt()
) : JsonSerializable {

    /**
     * Every field is written, including id, so fromJson restores the same id instead of generating
     * a new one.
     */
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("time", time)
            put("name", name)
            put("type", type)
            put("state", state)
            put("duration", duration)
        }
    }

    companion object : JsonParser<ActiveView> {
        override fun fromJson(json: JSONObject): ActiveView {
            // All six keys are required; getLong and getString throw JSONException when one is
            // missing.
            return ActiveView(
                json.getLong("time"),
                json.getString("name"),
                json.getString("type"),
                json.getString("state"),
                json.getLong("duration"),
                json.getString("id")
            )
        }
    }
}
