/*
 * Parses the common ok/error/message reply shared by calls that return no other data.
 */
package api.request

import app.core.json.JsonParser
import org.json.JSONObject

data class GeneralResponse(
    val error: String?,
    val message: String?
) : BaseResponse() {
    companion object : JsonParser<GeneralResponse> {
        override fun fromJson(json: JSONObject): GeneralResponse {
            val response = GeneralResponse(
                error = json.optString("error", null),
                message = json.optString("message", null)
            )
            // getBoolean throws JSONException if ok is missing or not a boolean, while error and
            // message fall back to null.
            response.ok = json.getBoolean("ok")
            return response
        }
    }
}
