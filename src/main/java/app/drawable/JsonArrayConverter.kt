package app.drawable

import app.core.json.JsonSerializable
import org.json.JSONArray
import org.json.JSONObject

object JsonArrayConverter {

    /**
     * Models are written through toJson; any other item is put as it is.
     */
    @JvmStatic
    fun toJsonArray(items: List<*>): JSONArray {
        val array = JSONArray()
        // Items keep their list order in the array.
        items.forEach { array.put(if (it is JsonSerializable) it.toJson() else it) }
        return array
    }

    /**
     * getJSONObject throws JSONException when an item is not an object.
     */
    @JvmStatic
    fun toJsonObjectList(array: JSONArray): List<JSONObject> {
        // One non-object item makes the whole call throw rather than skip it.
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    @JvmStatic
    fun toStringList(array: JSONArray): List<String> {
        return (0 until array.length()).map { array.getString(it) }
    }

    fun JSONArray.toList(): List<JSONObject> = toJsonObjectList(this)
}
