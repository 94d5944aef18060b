/*
 * Parses check responses through JsonConverter and checks how absent blocks are treated. A missing
 * recording, analytics or vid leaves the saved values untouched. A missing options or consent
 * block makes the parse return null. For each stored block and the init response, it checks that
 * the consistency rules name exactly the keys the block writes back. The rules must also call
 * optional exactly the keys whose removal the parser survives. Finally it covers how
 * ConsistencyValidator treats blank, null, non-object and truncated input.
 */
package app.rules

import api.request.CheckResponse
import api.request.InitResponse
import app.core.json.ConsistencyRule
import app.core.json.ConsistencyValidator
import app.core.json.JsonConverter
import app.core.json.JsonSerializable
import app.image.display.SdkPreferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The check response's optional and required blocks, and the consistency rules kept beside each parser. */
@RunWith(RobolectricTestRunner::class)
class CheckResponseRulesTest {

    /**
     * Block samples used both inside full and on their own by the consistency check; only the
     * recording block sets sensitive.
     */
    private val recording = """{"ok":true,"writerHost":"http://w","sensitive":true}"""
    private val analytics = """{"ok":true,"writerHost":"http://a"}"""
    private val options = """{"storeGroup":"g","mobileFramerate":2,"mobileBitrate":9,"mobileTargetHeight":640,"maxRecordDuration":60000,
        "mobileData":false,"recordNetwork":true,"canSwitchRenderingMode":false,"mobileRenderingMode":"blueprint"}"""
    private val consent = """{"ip":true,"api":true,"forms":true}"""
    /**
     * A response with every block; the tests copy it and drop keys to build partial ones.
     */
    private val full = """{"ok":true,"vid":"v1","recording":$recording,"analytics":$analytics,"options":$options,"consent":$consent}"""

    /**
     * Yields null when conversion fails, which the missing-block test relies on.
     */
    private fun parse(json: String) = JsonConverter.getInstance().fromJson(json, CheckResponse::class.java)

    @Test
    fun missingRecordingAnalyticsOrVidAreTakenAsAbsentAndKeepWhatWasSaved() {
        // A full response is saved first so the partial one can be seen to keep its values.
        SdkPreferences.saveCheckResponse(parse(full)!!)
        val partial = parse("""{"ok":true,"options":$options,"consent":{}}""")!!
        assertNull(partial.vid)
        assertFalse(partial.isRecordingAllowed())
        assertFalse(partial.isAnalyticsAllowed())
        // An empty consent object parses to the default Consent.
        assertEquals(CheckResponse.Consent(), partial.consent)
        // An absent recording block is not written back either.
        assertFalse(partial.toJson().has("recording"))

        // Saving the partial response keeps vid and both writer hosts from full, while consent is
        // replaced by the default.
        SdkPreferences.saveCheckResponse(partial)
        assertEquals("v1", SdkPreferences.getSettingVid())
        assertEquals("http://w", SdkPreferences.getRecordingSettings()!!.writerHost)
        assertEquals("http://a", SdkPreferences.getAnalyticsSettings()!!.writerHost)
        assertEquals(CheckResponse.Consent(), SdkPreferences.getConsent())
    }

    @Test
    fun missingOptionsOrConsentFailTheParse() {
        assertNotNull(parse(full))
        // Removing either required block on its own makes the parse fail.
        assertNull(parse(JSONObject(full).apply { remove("options") }.toString()))
        assertNull(parse(JSONObject(full).apply { remove("consent") }.toString()))
        // Writing a parsed response to JSON and parsing it again gives an equal response.
        assertEquals(parse(full), parse(parse(full)!!.toJson().toString()))
        // A rendering mode written as the text "null" is no mode.
        val nullMode = JSONObject(options).put("mobileRenderingMode", "null")
        assertNull(CheckResponse.SDKOptions.fromJson(nullMode).mobileRenderingMode)
    }

    /** Each stored block's rules name every key it has, and mark optional exactly the keys its parser can do without. */
    @Test
    fun consistencyRulesMatchWhatEachParserNeeds() {
        // Compares the written-back block's keys with the rule names, then removes one key at a
        // time. Both the parser succeeding and the validator passing must match that rule's
        // optional flag.
        fun check(json: String, rules: List<ConsistencyRule>, parse: (JSONObject) -> JsonSerializable) {
            // What the SDK stores is the parsed block written back.
            val stored = parse(JSONObject(json)).toJson()
            assertEquals(stored.keys().asSequence().toSet(), rules.map { it.name }.toSet())
            assertTrue(ConsistencyValidator.validate(stored.toString(), rules))
            rules.forEach { rule ->
                val without = JSONObject(stored.toString()).apply { remove(rule.name) }
                // A thrown exception counts as the parser needing the key.
                assertEquals("${rule.name} optional", rule.optional, runCatching { parse(without) }.isSuccess)
                assertEquals("${rule.name} validated", rule.optional, ConsistencyValidator.validate(without.toString(), rules))
            }
        }
        check(recording, CheckResponse.RecordingSettings.CONSISTENCY_LIST) { CheckResponse.RecordingSettings.fromJson(it) }
        check(analytics, CheckResponse.AnalyticsSettings.CONSISTENCY_LIST) { CheckResponse.AnalyticsSettings.fromJson(it) }
        check(options, CheckResponse.SDKOptions.CONSISTENCY_LIST) { CheckResponse.SDKOptions.fromJson(it) }
        check(consent, CheckResponse.Consent.CONSISTENCY_LIST) { CheckResponse.Consent.fromJson(it) }
        // The init response is held to the same rules with its four keys.
        check("""{"ok":true,"sid":"s","rid":"r","playUrl":"p"}""", InitResponse.CONSISTENCY_LIST) { InitResponse.fromJson(it) }
    }

    @Test
    fun validatorTakesBlankAsEmptyAndRefusesWhatIsNoObject() {
        // Blank text passes as an empty object would; null, an array and truncated JSON all fail.
        assertTrue(ConsistencyValidator.validate(" ", CheckResponse.Consent.CONSISTENCY_LIST))
        assertFalse(ConsistencyValidator.validate(null, CheckResponse.AnalyticsSettings.CONSISTENCY_LIST))
        assertFalse(ConsistencyValidator.validate("[1]", CheckResponse.Consent.CONSISTENCY_LIST))
        assertFalse(ConsistencyValidator.validate("{\"ok\":", CheckResponse.Consent.CONSISTENCY_LIST))
    }
}
