/*
 * Switches the event tracking mode to ignore_user_interaction and taps two views. It then tracks a
 * view and a custom event and stops recording, so the uploaded record and events can be checked.
 * The taps must leave no multi-touch or selector entries, while trackView and trackEvent still go
 * through. The record must keep the mode history starting from full_tracking.
 */
package app.jobs

import app.core.services.ServiceLocator
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 10: ignore_user_interaction keeps touches and clicks out of the session, and the mode change is in its record. */
@RunWith(RobolectricTestRunner::class)
class EventTrackingModeJobTest {

    @Test
    fun ignoredInteractionsStayOutOfTheUploadedSession() {
        StubBackend().use { backend ->
            val started = Sdk.start(backend)
            val recorder = started.recorder
            assertTrue(Sdk.pumpUntil { ServiceLocator.getRecordingController().hasCurrentInitResponse() })

            recorder.setEventTrackingMode("ignore_user_interaction")
            Sdk.tap(started.activity.button)
            Sdk.tap(started.activity.field)
            recorder.trackView("promo", "activity", "start")
            recorder.trackEvent("still-tracked")
            recorder.stopRecording()

            // The wait lasts until the upload's response file exists, and only then is its
            // event_data.txt read.
            assertTrue(Sdk.pumpUntil(90_000) { backend.requests("recording").any { File(it, "response.json").exists() } })
            val record = JSONObject(File(backend.requests("recording").first(), "event_data.txt").readText())
            assertEquals(0, record.getJSONArray("multi_touches").length())
            assertEquals(0, record.getJSONArray("selector_events").length())
            assertTrue(names(record.getJSONArray("vc_appear_events"), "name").contains("promo"))
            // The list starts with full_tracking from before the switch, so the record holds the
            // initial mode as well as the change.
            assertEquals(listOf("full_tracking", "ignore_user_interaction"),
                names(record.getJSONArray("event_tracking_mode_events"), "eventTrackingMode"))
            assertTrue(Sdk.pumpUntil { backend.got("still-tracked") })
            // The taps also add no click events to the events upload.
            assertTrue(backend.events().none { it.getString("type") == "click" })
        }
    }

    /**
     * Collects one string field from each object of the array, keeping the array order.
     */
    private fun names(array: JSONArray, key: String) = (0 until array.length()).map { array.getJSONObject(it).getString(key) }

    // A request's folder comes before its body: a read may fail until then.
    private fun StubBackend.got(name: String) = runCatching { events().any { it.getString("name") == name } }.getOrDefault(false)
}
