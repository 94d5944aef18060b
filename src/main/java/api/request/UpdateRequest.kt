/*
 * Builds the JSON body for an update call from the vid, sid and optional referer details.
 */
package api.request

import app.core.json.JsonSerializable
import org.json.JSONObject

data class UpdateRequest(
    var vid: String,
    var sid: String,
    var refererValue: String?,
    var refererSource: String?,
) : JsonSerializable {
    /**
     * The referer fields are written under the keys "referer" and "referer_source", and a null one
     * is omitted.
     */
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("vid", vid)
            put("sid", sid)
            put("referer", refererValue)
            put("referer_source", refererSource)
        }
    }
}
