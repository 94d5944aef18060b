package api.request

import app.core.json.JsonSerializable
import org.json.JSONObject

/**
 * Sent under "props" with every check request; it carries no fields of its own, so it is an
 * empty object.
 */
class UserMetadata : JsonSerializable {
    /**
     * A new empty object on each call, so a caller that adds keys changes no other request.
     */
    override fun toJson(): JSONObject = JSONObject()
}
