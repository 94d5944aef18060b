/*
 * Records a rendering-mode switch whose mode may be null, with a JSON conversion that copes with
 * the key being absent.
 */
package app.replay.session.events

import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.image.display.TimedValueEvent
import org.json.JSONObject

/**
 * The rendering mode in force from [time] on.
 */
data class RenderingModeEvent @JvmOverloads constructor(
    val renderingMode: String?,
    override var time: Long = System.currentTimeMillis()
) : JsonSerializable, TimedValueEvent<RenderingModeEvent> {

    /**
     * Two null modes compare equal, so a repeated null counts as the same value.
     */
    override fun sameValueAs(other: RenderingModeEvent): Boolean = renderingMode == other.renderingMode

    override fun withTime(time: Long): RenderingModeEvent = copy(time = time)

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            // A null mode leaves its key out.
            put("renderingMode", renderingMode)
            put("time", time)
        }
    }

    companion object : JsonParser<RenderingModeEvent> {
        /**
         * has chooses between null and the string, so an event saved with a null mode parses back
         * to null instead of getString throwing.
         */
        override fun fromJson(json: JSONObject): RenderingModeEvent {
            return RenderingModeEvent(
                if (json.has("renderingMode")) json.getString("renderingMode") else null,
                json.getLong("time")
            )
        }
    }
}
