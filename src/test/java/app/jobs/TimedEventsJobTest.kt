package app.jobs

import app.core.services.ServiceLocator
import app.testing.Sdk
import app.testing.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: timed events are uploaded with their measured duration; a cancelled one carries its reason. */
@RunWith(RobolectricTestRunner::class)
class TimedEventsJobTest {

    @Test
    fun finishedAndCancelledTimedEventsAreUploadedWithDurationAndReason() {
        StubBackend().use { backend ->
            val recorder = Sdk.start(backend).recorder
            assertTrue(Sdk.pumpUntil { ServiceLocator.getRecordingController().hasCurrentInitResponse() })

            // This is taken before startEvent, so `measured` is an upper bound on the event's
            // duration.
            val started = System.currentTimeMillis()
            // Props given as JSON text are merged with the finish props: {"card":"visa"} plus
            // result=ok gives {"card":"visa","result":"ok"}.
            val payment = recorder.startEvent("payment", "{\"card\":\"visa\"}")!!
            val upload = recorder.startEvent("upload")!!
            // Props given as key/value arguments become {"screen":"cart"}.
            recorder.startEvent("still-open", "screen", "cart")
            Sdk.pump(600)
            recorder.finishEvent(payment, "result", "ok")
            // This is taken after finishing, so the uploaded duration must lie in 600..measured.
            val measured = System.currentTimeMillis() - started
            recorder.cancelEvent(upload, "user left")
            recorder.finishEvent(upload)          // already cancelled: ignored
            recorder.finishEvent("unknown-id")    // never started: ignored

            // Closing the session cancels what is still running with the close reason and flushes.
            recorder.stopRecording()
            // "still-open" is sent only by the close, so once it arrives, everything sent before
            // it is in.
            assertTrue(Sdk.pumpUntil(60_000) { backend.got("still-open") })

            val custom = backend.events().filter { it.getString("type") == "custom" }.associateBy { it.getString("name") }
            assertEquals(setOf("payment", "upload", "still-open"), custom.keys)
            val paid = custom.getValue("payment")
            assertTrue(paid.getLong("duration") in 600..measured)
            assertEquals("{\"card\":\"visa\",\"result\":\"ok\"}", paid.getJSONObject("props").toString())
            // A finished event carries an empty value, a cancelled one carries its reason, and one
            // closed by stopRecording carries "stop".
            assertEquals("", paid.getString("value"))
            assertEquals("user left", custom.getValue("upload").getString("value"))
            assertEquals("stop", custom.getValue("still-open").getString("value"))
            assertEquals("{\"screen\":\"cart\"}", custom.getValue("still-open").getJSONObject("props").toString())
        }
    }

    // A request's folder comes before its body: a read may fail until then.
    private fun StubBackend.got(name: String) = runCatching { events().any { it.getString("name") == name } }.getOrDefault(false)
}
