/*
 * Records one connection-type change as a timed value that round-trips through JSON. toJson writes
 * the type and time, and the companion's fromJson reads them back. sameValueAs and withTime let
 * callers compare values and restamp a time without touching the original event.
 */
package app.replay.session.events

import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.image.display.TimedValueEvent
import org.json.JSONObject

/**
 * The connection type (NetworkUtils.getConnectionType()) from [time] on.
 */
data class ConnectionEvent(
    val type: String,
    override var time: Long
) : JsonSerializable, TimedValueEvent<ConnectionEvent> {

    /**
     * Only the type is compared, so two events at different times with the same type count as the
     * same value.
     */
    override fun sameValueAs(other: ConnectionEvent): Boolean = type == other.type

    /**
     * copy builds a new event with the same type, and the receiver keeps its own time.
     */
    override fun withTime(time: Long): ConnectionEvent = copy(time = time)

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("type", type)
            put("time", time)
        }
    }

    companion object : JsonParser<ConnectionEvent> {
        override fun fromJson(json: JSONObject): ConnectionEvent {
            return ConnectionEvent(
                json.getString("type"),
                json.getLong("time")
            )
        }
    }
}
