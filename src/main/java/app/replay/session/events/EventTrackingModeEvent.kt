/*
 * Stores a tracking-mode switch as a timed value with a JSON form that fromJson reads back. When
 * no time is given it defaults to the current clock, and @JvmOverloads gives Java callers that
 * default as well.
 */
package app.replay.session.events

import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.image.display.TimedValueEvent
import org.json.JSONObject

/**
 * The event tracking mode in force from [time] on.
 */
data class EventTrackingModeEvent @JvmOverloads constructor(
    val eventTrackingMode: String,
    override var time: Long = System.currentTimeMillis()
) : JsonSerializable, TimedValueEvent<EventTrackingModeEvent> {

    /**
     * The comparison ignores time, so two switches to the same mode match.
     */
    override fun sameValueAs(other: EventTrackingModeEvent): Boolean = eventTrackingMode == other.eventTrackingMode

    override fun withTime(time: Long): EventTrackingModeEvent = copy(time = time)

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("eventTrackingMode", eventTrackingMode)
            put("time", time)
        }
    }

    companion object : JsonParser<EventTrackingModeEvent> {
        /**
         * The stored time is passed explicitly, so parsing never takes the current clock.
         */
        override fun fromJson(json: JSONObject): EventTrackingModeEvent {
            return EventTrackingModeEvent(
                json.getString("eventTrackingMode"),
                json.getLong("time")
            )
        }
    }
}
