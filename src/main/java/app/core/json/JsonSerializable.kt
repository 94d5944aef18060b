package app.core.json

import org.json.JSONObject

/**
 * A model that writes itself as one JSON object; its companion usually reads it back as a
 * [JsonParser].
 */
interface JsonSerializable {
    /**
     * JsonConverter.toJson and JsonArrayConverter both write models through this.
     */
    fun toJson(): JSONObject
}
