package app.jobs

import app.core.services.ServiceLocator
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: global properties (mutable and immutable) are added to the uploaded events' props until removed or cleared. */
@RunWith(RobolectricTestRunner::class)
class GlobalPropertiesJobTest {

    @Test
    fun globalPropertiesShowInTheUploadedEvents() {
        StubBackend().use { backend ->
            val recorder = Sdk.start(backend).recorder
            assertTrue(Sdk.pumpUntil { ServiceLocator.getRecordingController().hasCurrentInitResponse() })

            // Mutable, so later calls may replace plan and tier.
            recorder.setGlobalProperties("{\"plan\":\"free\",\"tier\":1}", false)
            recorder.setGlobalProperties(JSONObject().put("region", "eu"), true)
            // The immutable value is kept, so region stays "eu".
            recorder.setGlobalProperties("region", "us", true)   // immutable: the first value stays
            recorder.setGlobalProperties("plan", "pro", false)   // mutable: replaced
            recorder.trackEvent("first")
            recorder.removeGlobalProperty("tier")
            recorder.trackEvent("second", "plan", "own")         // the event's own value wins
            recorder.clearGlobalProperties()
            recorder.trackEvent("third")
            recorder.stopRecording()

            assertTrue(Sdk.pumpUntil(60_000) { backend.got("third") })
            val props = backend.events().filter { it.getString("type") == "custom" }
                .associate { it.getString("name") to it.optJSONObject("props")?.let(::asMap) }
            // Tier was set as the number 1 and arrives as "1"; plan shows the replacement and
            // region the first value.
            assertEquals(mapOf("plan" to "pro", "tier" to "1", "region" to "eu"), props["first"])
            assertEquals(mapOf("plan" to "own", "region" to "eu"), props["second"])
            // After clearing, an event with no props of its own carries no props object.
            assertEquals(null, props["third"])
        }
    }

    private fun asMap(json: JSONObject) = json.keys().asSequence().associateWith { json.get(it) }

    // A request's folder comes before its body: a read may fail until then.
    private fun StubBackend.got(name: String) = runCatching { events().any { it.getString("name") == name } }.getOrDefault(false)
}
