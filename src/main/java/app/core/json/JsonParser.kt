package app.core.json

import org.json.JSONObject

/**
 * Builds a model from the JSON object its toJson wrote; throws JSONException when a required key is
 * missing.
 */
interface JsonParser<T> {
    /**
     * Callers catch what this throws, turning it into null or onError.
     */
    fun fromJson(json: JSONObject): T
}
