/*
 * Calls six trackEvent overloads after init, then reads the uploaded events batch from the stub
 * backend. It checks the names, the props, and the batch query's ids. The event named pair is the
 * last one expected, so waiting for it covers the whole batch.
 */
package app.jobs

import android.os.Bundle
import app.core.services.ServiceLocator
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 6: custom events are stored and, on the periodic 20 s flush, uploaded as one events batch. */
@RunWith(RobolectricTestRunner::class)
class CustomEventsJobTest {

    @Test
    fun trackedEventsReachTheServerInAnEventsBatch() {
        StubBackend().use { backend ->
            val recorder = Sdk.start(backend).recorder
            // Events are tracked only after the init response is in, so the batch can carry its
            // rid and sid.
            assertTrue(Sdk.pumpUntil { ServiceLocator.getRecordingController().hasCurrentInitResponse() })

            recorder.trackEvent("opened")
            recorder.trackEvent("bundle", Bundle().apply { putInt("count", 3) })
            recorder.trackEvent("json", JSONObject().put("plan", "free"))
            recorder.trackEvent("text", "{\"step\":\"2\"}")
            recorder.trackEvent("pair", "source", "push")
            // This text is not valid JSON, and the name list asserted below does not include this
            // event.
            recorder.trackEvent("malformed", "{not json")

            // Fewer than 100 events: nothing leaves before the periodic flush.
            assertTrue(Sdk.pumpUntil(60_000) { backend.got("pair") })
            val custom = backend.events().filter { it.getString("type") == "custom" }
            assertEquals(listOf("opened", "bundle", "json", "text", "pair"), custom.map { it.getString("name") })
            // Props arrive as strings: the Bundle's Int 3 becomes "3", and a name-value pair
            // becomes a one-key object. The plain event has no props, so optJSONObject yields null
            // for it.
            assertEquals(listOf(null, "{\"count\":\"3\"}", "{\"plan\":\"free\"}", "{\"step\":\"2\"}", "{\"source\":\"push\"}"),
                custom.map { it.optJSONObject("props")?.toString() })

            val query = backend.query(backend.requests("events").first())
            val init = JSONObject(File(backend.requests("init").first(), "response.json").readText())
            // The batch query must carry the init response's rid and sid plus the key the test SDK
            // was started with.
            assertEquals(listOf(init.getString("rid"), init.getString("sid"), "test-key"), listOf(query["rid"], query["sid"], query["key"]))
        }
    }

    // A request's folder comes before its body: a read may fail until then.
    private fun StubBackend.got(name: String) = runCatching { events().any { it.getString("name") == name } }.getOrDefault(false)
}
