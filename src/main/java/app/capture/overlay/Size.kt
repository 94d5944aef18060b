/*
 * Holds a mutable width and height pair that compares by value and converts to and from a JSON
 * object keyed "width" and "height", with the companion acting as parser.
 */
package app.capture.overlay

import app.core.json.ConsistencyRule
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import org.json.JSONObject

class Size(
    var width: Int, var height: Int
) : JsonSerializable {
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("width", width)
            put("height", height)
        }
    }

    override fun equals(other: Any?): Boolean {
        return other != null && other is Size && other.width == width && other.height == height
    }

    /**
     * Both fields are var, so changing them after use as a hash key breaks lookups; e.g. 1920x1080
     * hashes to 1920*31+1080 = 60600.
     */
    override fun hashCode(): Int {
        return width * 31 + height
    }

    companion object : JsonParser<Size> {
        @JvmStatic
        val FIELDS = listOf(
            ConsistencyRule("width", false),
            ConsistencyRule("height", false)
        )

        /**
         * getInt throws JSONException when either key is absent or not convertible to an int.
         */
        override fun fromJson(json: JSONObject): Size {
            return Size(
                json.getInt("width"),
                json.getInt("height")
            )
        }
    }
}
