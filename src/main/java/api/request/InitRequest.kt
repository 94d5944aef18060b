/*
 * Builds the JSON body for the init call from the key, vid and optional writer host, adding the
 * source, version, user agent and screen size.
 */
package api.request

import app.core.json.JsonSerializable
import app.image.display.MetadataUtil
import app.image.display.ScreenUtils
import org.json.JSONObject

data class InitRequest(
    private val apiKey: String,
    private val vid: String,
    private val writerHost: String?
) : JsonSerializable {
    private val source: String = "mobile"
    /**
     * These body properties are read once, when the object is built, so a later change in screen
     * size or version needs a new request; they also fall outside data-class equals and copy.
     */
    private val version: String = MetadataUtil.VersionInfo.version()
    private val userAgent: String = MetadataUtil.VersionInfo.userAgent()
    private val deviceWidth: Int = ScreenUtils.screenWidth.toInt()
    private val deviceHeight: Int = ScreenUtils.screenHeight.toInt()

    /**
     * A null writerHost drops its key, while every other field is always written.
     */
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("key", apiKey)
            put("vid", vid)
            put("writerHost", writerHost)
            put("source", source)
            put("version", version)
            put("userAgent", userAgent)
            put("deviceWidth", deviceWidth)
            put("deviceHeight", deviceHeight)
        }
    }
}
