package api.request

import app.core.json.JsonSerializable
import org.json.JSONObject

data class IdentifyRequest(
    val vid: String,
    val uid: String?,
    val userProps: String?
) : JsonSerializable {
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("vid", vid)
            // Null uid or userProps leave their key out, as in CheckRequest.
            put("uid", uid)
            // userProps is written as a JSON string value, not as a nested object.
            put("user_props", userProps)
        }
    }
}
