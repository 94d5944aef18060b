/*
 * Holds a snapshot of the pointers down at one moment and serializes it. On the way out, the list
 * goes through JsonArrayConverter. On the way back, each array element is parsed by
 * PointerTouch.fromJson.
 */
package app.replay.session.events

import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.drawable.JsonArrayConverter
import app.drawable.JsonArrayConverter.toList
import org.json.JSONObject

/**
 * The pointers down at one moment of a touch gesture.
 */
data class MultiTouchEvent @JvmOverloads constructor(
    val touches: List<PointerTouch>,
    var time: Long = System.currentTimeMillis()
) : JsonSerializable {

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("time", time)
            put("touches", JsonArrayConverter.toJsonArray(touches))
        }
    }

    companion object : JsonParser<MultiTouchEvent> {
        override fun fromJson(json: JSONObject): MultiTouchEvent {
            // If the touches or time key is missing, getJSONArray or getLong throws instead of
            // returning a default.
            return MultiTouchEvent(
                json.getJSONArray("touches").toList().map { PointerTouch.fromJson(it) },
                json.getLong("time")
            )
        }
    }
}
