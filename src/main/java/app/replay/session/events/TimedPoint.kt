/*
 * Records a screen coordinate with a millisecond timestamp, which defaults to the current
 * wall-clock time, and serializes it to JSON under x, y and time keys.
 */
package app.replay.session.events

import app.core.json.JsonSerializable
import app.image.display.json.JsonText
import org.json.JSONObject

data class TimedPoint(
    var x: Int,
    var y: Int,
    var time: Long
) : JsonSerializable {

    constructor(x: Int, y: Int) : this(
        x, y,
        System.currentTimeMillis()
    ) {
    }

    override fun toString(): String {

        // Falls back to "undefined" when JsonText.stringify returns null.
        return JsonText.stringify(toJson()) ?: "undefined"

    }


    override fun toJson(): JSONObject {
        val resultJson = JSONObject()

        resultJson.put("x", x)
        resultJson.put("y", y)
        resultJson.put("time", time)

        return resultJson
    }


}
