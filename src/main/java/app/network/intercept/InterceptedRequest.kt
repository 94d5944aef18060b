package app.network.intercept

import app.capture.overlay.ActivityNameResolver
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.core.util.ActivityProvider
import org.json.JSONObject

/**
 * One request seen by [NetworkInterceptor]. [time] is its start in epoch ms until
 * SessionRecording rebases it on the session start. [status] is "ok" or "error". The parser's
 * values are copied, so a stored request can be read back.
 */
class InterceptedRequest(
    var time: Long,
    val duration: Long,
    val status: String,
    val url: String?,
    val method: String?,
    val statusCode: Int?,
    val screenName: String?,
) : JsonSerializable {

    /**
     * The screen is the activity shown when the request is handed over.
     */
    constructor(time: Long, duration: Long, status: String, request: RequestParser) : this(
        time,
        duration,
        status,
        request.url,
        request.method,
        request.statusCode,
        ActivityProvider.Current.activity?.let { ActivityNameResolver.getActivityName(it) }
    )

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            // The time is written as it stands: epoch ms before rebasing, session-relative after.
            put("time", time)
            put("duration", duration)
            put("status", status)
            // Null values leave their key out.
            put("url", url)
            put("method", method)
            put("statusCode", statusCode)
            put("screenName", screenName)
        }
    }

    companion object : JsonParser<InterceptedRequest> {
        override fun fromJson(json: JSONObject): InterceptedRequest {
            // A missing optional key reads as null, matching toJson leaving null values out. A
            // missing time, duration or status throws JSONException.
            return InterceptedRequest(
                json.getLong("time"),
                json.getLong("duration"),
                json.getString("status"),
                if (json.has("url")) json.getString("url") else null,
                if (json.has("method")) json.getString("method") else null,
                if (json.has("statusCode")) json.getInt("statusCode") else null,
                if (json.has("screenName")) json.getString("screenName") else null
            )
        }
    }
}
