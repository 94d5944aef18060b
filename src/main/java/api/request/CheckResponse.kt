/*
 * Models the reply to a check request and converts it to and from org.json objects.
 * CheckResponse.fromJson reads the top-level keys, hands each nested object to the matching nested
 * type's own fromJson, and sets the inherited ok flag last because it is not a constructor
 * parameter; toJson walks the same tree in reverse. Each nested type pairs a companion parser and
 * a CONSISTENCY_LIST of its keys with a toJson. Missing required keys make the get calls throw,
 * while optional keys fall back to defaults.
 */
package api.request

import app.core.json.ConsistencyRule
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import org.json.JSONObject

/**
 * Recording and analytics are nullable because their keys may be absent, whereas options and
 * consent must be present for parsing to succeed.
 */
data class CheckResponse(
    val vid: String?,
    val recording: RecordingSettings?,
    val analytics: AnalyticsSettings?,
    val options: SDKOptions,
    val consent: Consent
) : BaseResponse(), JsonSerializable {
    /**
     * True only when the recording block exists and its ok is true; for example, an absent block
     * and a block with ok = false both give false.
     */
    fun isRecordingAllowed(): Boolean = recording?.ok ?: false
    /**
     * Same rule as isRecordingAllowed, applied to the analytics block.
     */
    fun isAnalyticsAllowed(): Boolean = analytics?.ok ?: false

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("ok", ok)
        // Putting a null value removes the key in org.json, so a null vid, recording or analytics
        // is left out of the output rather than written as JSON null, and fromJson reads those
        // absent keys back as null.
        json.put("vid", vid)
        json.put("recording", recording?.toJson())
        json.put("analytics", analytics?.toJson())
        json.put("options", options.toJson())
        json.put("consent", consent.toJson())
        return json
    }

    companion object : JsonParser<CheckResponse> {
        override fun fromJson(json: JSONObject): CheckResponse {
            val recording = json.optJSONObject("recording")
            val analytics = json.optJSONObject("analytics")
            val options = json.getJSONObject("options")
            val consent = json.getJSONObject("consent")
            // The null default makes a missing vid come back as null instead of an empty string.
            val vid = json.optString("vid", null)

            val resp = CheckResponse(
                vid,
                recording?.let {
                    RecordingSettings.fromJson(it)
                },
                analytics?.let {
                    AnalyticsSettings.fromJson(it)
                },
                SDKOptions.fromJson(options),
                Consent.fromJson(consent)
            )
            // ok is assigned after construction because it belongs to the base class; a missing ok
            // becomes false.
            resp.ok = json.optBoolean("ok", false)
            return resp
        }
    }

    data class RecordingSettings(
        val ok: Boolean,
        val writerHost: String,
        val sensitive: Boolean?
    ) : JsonSerializable {
        companion object : JsonParser<RecordingSettings> {
            /**
             * The flag is true exactly for the key fromJson reads with a default (sensitive) and
             * false for keys read with get calls, so keep the two in step when moving a key
             * between required and optional.
             */
            val CONSISTENCY_LIST: List<ConsistencyRule> = listOf(
                ConsistencyRule("ok", false),
                ConsistencyRule("writerHost", false),
                ConsistencyRule("sensitive", true)
            )

            override fun fromJson(json: JSONObject): RecordingSettings =
                RecordingSettings(
                    ok = json.getBoolean("ok"),
                    writerHost = json.getString("writerHost"),
                    sensitive = json.optBoolean("sensitive")
                )
        }

        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("ok", ok)
            json.put("writerHost", writerHost)
            json.put("sensitive", sensitive ?: false)
            return json
        }
    }

    data class AnalyticsSettings(
        val ok: Boolean,
        val writerHost: String
    ) : JsonSerializable {
        companion object : JsonParser<AnalyticsSettings> {
            /**
             * As in RecordingSettings, both keys are flagged false and both are read with get
             * calls, so either one missing throws.
             */
            val CONSISTENCY_LIST: List<ConsistencyRule> = listOf(
                ConsistencyRule("ok", false),
                ConsistencyRule("writerHost", false)
            )

            override fun fromJson(json: JSONObject): AnalyticsSettings =
                AnalyticsSettings(
                    ok = json.getBoolean("ok"),
                    writerHost = json.getString("writerHost")
                )
        }

        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("ok", ok)
            json.put("writerHost", writerHost)
            return json
        }
    }

    data class SDKOptions(
        val storeGroup: String,
        val mobileFramerate: Int,
        val mobileBitrate: Int,
        val mobileTargetHeight: Int,
        val maxRecordDuration: Int,
        val mobileData: Boolean,
        val recordNetwork: Boolean,
        val canSwitchRenderingMode: Boolean,
        val mobileRenderingMode: String?
    ) : JsonSerializable {
        companion object : JsonParser<SDKOptions> {
            /**
             * Only the two keys read with defaults below carry true; the seven read with get calls
             * carry false.
             */
            val CONSISTENCY_LIST: List<ConsistencyRule> = listOf(
                ConsistencyRule("storeGroup", false),
                ConsistencyRule("mobileFramerate", false),
                ConsistencyRule("mobileBitrate", false),
                ConsistencyRule("mobileTargetHeight", false),
                ConsistencyRule("maxRecordDuration", false),
                ConsistencyRule("mobileData", false),
                ConsistencyRule("recordNetwork", false),
                ConsistencyRule("canSwitchRenderingMode", true),
                ConsistencyRule("mobileRenderingMode", true)
            )

            override fun fromJson(json: JSONObject): SDKOptions {
                // A literal "null" string counts as no rendering mode
                fun optMobileRenderingMode(): String? {
                    // The null default makes an absent key return null rather than an empty
                    // string.
                    val value = json.optString("mobileRenderingMode", null)
                    return if (value == "null") null else value
                }

                return SDKOptions(
                    storeGroup = json.getString("storeGroup"),
                    mobileFramerate = json.getInt("mobileFramerate"),
                    mobileBitrate = json.getInt("mobileBitrate"),
                    mobileTargetHeight = json.getInt("mobileTargetHeight"),
                    maxRecordDuration = json.getInt("maxRecordDuration"),
                    mobileData = json.getBoolean("mobileData"),
                    recordNetwork = json.getBoolean("recordNetwork"),
                    canSwitchRenderingMode = json.optBoolean("canSwitchRenderingMode", true),
                    mobileRenderingMode = optMobileRenderingMode()
                )
            }
        }

        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("storeGroup", storeGroup)
            json.put("mobileFramerate", mobileFramerate)
            json.put("mobileBitrate", mobileBitrate)
            json.put("mobileTargetHeight", mobileTargetHeight)
            json.put("maxRecordDuration", maxRecordDuration)
            json.put("mobileData", mobileData)
            json.put("recordNetwork", recordNetwork)
            json.put("canSwitchRenderingMode", canSwitchRenderingMode)
            // A null rendering mode drops the key, which fromJson then reads back as null.
            json.put("mobileRenderingMode", mobileRenderingMode)
            return json
        }
    }

    data class Consent(
        val ip: Boolean = false,
        val api: Boolean = false,
        val forms: Boolean = false
    ) : JsonSerializable {
        companion object : JsonParser<Consent> {
            /**
             * All three keys are flagged true, matching fromJson, which reads each with a default.
             */
            val CONSISTENCY_LIST: List<ConsistencyRule> = listOf(
                ConsistencyRule("ip", true),
                ConsistencyRule("api", true),
                ConsistencyRule("forms", true)
            )

            /**
             * Every field is optional both in the constructor and in the JSON, so an empty consent
             * object parses to all three flags false.
             */
            override fun fromJson(json: JSONObject): Consent =
                Consent(
                    ip = json.optBoolean("ip", false),
                    api = json.optBoolean("api", false),
                    forms = json.optBoolean("forms", false)
                )
        }

        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("ip", ip)
            json.put("api", api)
            json.put("forms", forms)
            return json
        }
    }
}
