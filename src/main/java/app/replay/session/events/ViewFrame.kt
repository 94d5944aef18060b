/*
 * Stores a rectangle as origin plus size, converting to and from android.graphics.Rect and JSON;
 * getRectangle inverts the Rect constructor, so edges round-trip exactly.
 */
package app.replay.session.events

import android.graphics.Rect
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.image.display.json.JsonText
import org.json.JSONObject

data class ViewFrame(var x: Int, var y: Int, var width: Int, var height: Int) : JsonSerializable {

    constructor() : this(0, 0, 0, 0) {
    }

    constructor(viewFrame: ViewFrame) : this(
        viewFrame.x,
        viewFrame.y,
        viewFrame.width,
        viewFrame.height
    ) {
    }

    /**
     * Width and height are right minus left and bottom minus top, e.g. Rect(10, 20, 50, 80) gives
     * x 10, y 20, width 40, height 60.
     */
    constructor(rect: Rect) : this(
        rect.left,
        rect.top,
        rect.right - rect.left,
        rect.bottom - rect.top
    ) {
    }

    override fun toString(): String {
        return JsonText.stringify(toJson()) ?: "undefined"
    }

    fun getRectangle(): Rect {
        return Rect(x, y, x + width, y + height)
    }

    companion object : JsonParser<ViewFrame> {
        /**
         * Reads the short keys w and h that toJson writes, so fromJson(frame.toJson()) reproduces
         * the frame; getInt throws JSONException if any key is missing.
         */
        override fun fromJson(jsonData: JSONObject): ViewFrame {

            return ViewFrame(
                jsonData.getInt("x"),
                jsonData.getInt("y"),
                jsonData.getInt("w"),
                jsonData.getInt("h")
            )
        }
    }

    override fun toJson(): JSONObject {
        val jsonResult = JSONObject()

        jsonResult.put("x", x)
        jsonResult.put("y", y)
        jsonResult.put("w", width)
        jsonResult.put("h", height)

        return jsonResult
    }
}
