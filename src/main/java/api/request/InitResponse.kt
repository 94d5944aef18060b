/*
 * Parses the init reply into session, rid and play URL values, and can write them back to JSON in
 * the same key names.
 */
package api.request

import app.core.json.ConsistencyRule
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import org.json.JSONObject

data class InitResponse(
    var sid: String?,
    var rid: String?,
    var playUrl: String?
) : BaseResponse(), JsonSerializable {
    companion object : JsonParser<InitResponse> {
        /**
         * Rule list naming the four keys that toJson writes, each paired with true.
         */
        val CONSISTENCY_LIST: List<ConsistencyRule> = listOf(
            ConsistencyRule("ok", true),
            ConsistencyRule("sid", true),
            ConsistencyRule("rid", true),
            ConsistencyRule("playUrl", true),
        )

        /**
         * Missing keys become null and a missing ok becomes false, so unlike GeneralResponse a bad
         * reply never throws here.
         */
        override fun fromJson(json: JSONObject): InitResponse {
            val response = InitResponse(
                sid = json.optString("sid", null),
                rid = json.optString("rid", null),
                playUrl = json.optString("playUrl", null)
            )
            response.ok = json.optBoolean("ok", false)
            return response
        }
    }

    /**
     * A null sid, rid or playUrl drops its key, so fromJson on this output gives null for them
     * again.
     */
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("ok", ok)
            put("sid", sid)
            put("rid", rid)
            put("playUrl", playUrl)
        }
    }
}
