/*
 * Builds the JSON body for a check call from the API key, the optional vid, uid and user
 * properties, plus user metadata, the user agent and a fixed "mobile" source.
 */
package api.request

import app.core.json.JsonSerializable
import app.image.display.MetadataUtil
import org.json.JSONObject

data class CheckRequest(
    val apiKey: String,
    val vid: String?,
    val uid: String?,
    val userProps: String?
) : JsonSerializable {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it, and a copy() starts again from
     * a fresh UserMetadata.
     */
    var userMetadata: UserMetadata = UserMetadata()
    var userAgent = MetadataUtil.VersionInfo.userAgent()
    val source = "mobile"

    /**
     * org.json put with a null value removes the key, so a null vid, uid or userProps is left out
     * of the body instead of being sent as null.
     */
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("key", apiKey)
            put("vid", vid)
            put("uid", uid)
            put("user_props", userProps)
            put("props", userMetadata.toJson())
            put("userAgent", userAgent)
            put("source", source)
        }
    }
}
