package app.rules

import app.core.services.ServiceLocator
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** More than 100 pending events are flushed and uploaded at once, without waiting for the 20 s flush. */
@RunWith(RobolectricTestRunner::class)
class EventFlushRulesTest {

    @Test
    fun theHundredAndFirstPendingEventFlushesTheBatch() {
        StubBackend().use { backend ->
            val recorder = Sdk.start(backend).recorder
            assertTrue(Sdk.pumpUntil { ServiceLocator.getRecordingController().hasCurrentInitResponse() })

            // 110 events are tracked in a row, which passes the limit of 100 pending.
            repeat(110) { recorder.trackEvent("e$it") }
            // Only answered batches count, so this waits until e0's batch has been uploaded.
            assertTrue(Sdk.pumpUntil { batches(backend).any { "e0" in it } })
            // The batch holding e0 is the one the 101st pending event flushed: exactly 101 events,
            // e0 onwards in order, and the events tracked after it are not in it.
            val batch = batches(backend).first { "e0" in it }
            // 101 is the 100 pending events plus the one that went over the limit.
            assertEquals(101, batch.size)
            val custom = batch.filter { it.startsWith("e") }
            assertEquals((0 until custom.size).map { "e$it" }, custom)
            // Events tracked after the 101st are left for a later flush.
            assertTrue(custom.size < 110)
        }
    }

    /** The event names of each answered events batch. */
    private fun batches(backend: StubBackend) = backend.requests("events").filter { File(it, "response.json").exists() }.map {
        // body.json is the uploaded array, and response.json exists only once the request was
        // answered.
        val array = JSONArray(File(it, "body.json").readText())
        (0 until array.length()).map { i -> array.getJSONObject(i).getString("name") }
    }
}
