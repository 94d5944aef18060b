package app.replay.session.events

import app.core.json.JsonParser
import app.core.json.JsonSerializable
import org.json.JSONObject

/**
 * One pointer of a touch; [id] is the pointer id. x and y are scaled in place by SessionRecording.
 */
data class PointerTouch(
    var x: Int,
    var y: Int,
    val id: Int
) : JsonSerializable {

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("x", x)
            put("y", y)
            put("id", id)
        }
    }

    companion object : JsonParser<PointerTouch> {
        override fun fromJson(json: JSONObject): PointerTouch {
            // All three keys must be present, or getInt throws JSONException.
            return PointerTouch(
                json.getInt("x"),
                json.getInt("y"),
                json.getInt("id")
            )
        }
    }
}
