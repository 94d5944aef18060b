/*
 * Represents an orientation in effect from a given moment on, as a TimedValueEvent with a JSON
 * round trip. The constructor takes time first and orientation second, the reverse of the other
 * timed events here.
 */
package app.replay.session.events

import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.image.display.TimedValueEvent
import org.json.JSONObject

/**
 * The screen orientation (0, 1 or 3, see Orientation) from [time] on.
 */
data class OrientationEvent(
    override var time: Long,
    val orientation: Int
) : JsonSerializable, TimedValueEvent<OrientationEvent> {

    /**
     * Only the integer orientation is compared, so the same value repeated at a later time counts
     * as unchanged.
     */
    override fun sameValueAs(other: OrientationEvent): Boolean = orientation == other.orientation

    override fun withTime(time: Long): OrientationEvent = copy(time = time)

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("time", time)
            put("orientation", orientation)
        }
    }

    companion object : JsonParser<OrientationEvent> {
        override fun fromJson(json: JSONObject): OrientationEvent {
            return OrientationEvent(
                json.getLong("time"),
                json.getInt("orientation")
            )
        }
    }
}
