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
            assertTrue(Sdk.pumpUntil { ServiceLocator.getRecordingController().hasPendingInit() })

            recorder.trackEvent("opened")
            recorder.trackEvent("bundle", Bundle().apply { putInt("count", 3) })
            recorder.trackEvent("json", JSONObject().put("plan", "free"))
            recorder.trackEvent("text", "{\"step\":\"2\"}")
            recorder.trackEvent("pair", "source", "push")
            recorder.trackEvent("malformed", "{not json")

            // Fewer than 100 events: nothing leaves before the periodic flush.
            assertTrue(Sdk.pumpUntil(60_000) { backend.events().any { it.getString("name") == "pair" } })
            val custom = backend.events().filter { it.getString("type") == "custom" }
            assertEquals(listOf("opened", "bundle", "json", "text", "pair"), custom.map { it.getString("name") })
            val props = custom.associate { it.getString("name") to it.optJSONObject("props")?.toString() }
            assertEquals(null, props["opened"])
            assertEquals("{\"count\":\"3\"}", props["bundle"])
            assertEquals("{\"plan\":\"free\"}", props["json"])
            assertEquals("{\"step\":\"2\"}", props["text"])
            assertEquals("{\"source\":\"push\"}", props["pair"])

            val query = backend.query(backend.requests("events").first())
            val init = JSONObject(File(backend.requests("init").first(), "response.json").readText())
            assertEquals(listOf(init.getString("rid"), init.getString("sid"), "test-key"), listOf(query["rid"], query["sid"], query["key"]))
        }
    }
}
