/*
 * Declares a support-library activity showing one fragment, and a test that records TestActivity
 * with a view tracked by hand, then switches to ReceiptScreenActivity so the first record closes
 * and a second one begins. The vc_appear_events of both uploaded records are joined in upload
 * order and checked, then the backend's Screen events are matched against them. Order matters: the
 * switch must come after the record's minimum age, and the second record needs its init and a
 * frame before the session ends.
 */
package app.jobs

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.widget.TextView
import app.core.services.ServiceLocator
import app.image.display.FileStorage
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A host screen built on the support library, showing one support fragment. */
class ReceiptScreenActivity : FragmentActivity() {
    /**
     * Builds a plain text screen and adds the fragment, which yields the ReceiptFragment start and
     * stop entries.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Receipt" })
        supportFragmentManager.beginTransaction().add(ReceiptFragment(), "receipt").commit()
    }
}

/**
 * Empty on purpose: only its class name appears in the tracked entries and events.
 */
class ReceiptFragment : Fragment()

/** Job 11: activities and support fragments are tracked by themselves, views by hand, in the session and as ScreenEvents. */
@RunWith(RobolectricTestRunner::class)
class ScreenTrackingJobTest {

    @Test
    fun screensReachTheSessionRecordAndTheEvents() {
        StubBackend().use { backend ->
            val started = Sdk.start(backend)
            // startTime is read to know when the current record is old enough for a screen change
            // to close it.
            val videoRecorder = ServiceLocator.getVideoRecorder()
            // A screen change closes the record only once it is older than the 2 s minimum.
            assertTrue(Sdk.pumpUntil { ServiceLocator.getRecordingController().hasCurrentInitResponse() &&
                    System.currentTimeMillis() - videoRecorder.startTime.get() > 2_500 })
            // Name, type and state; stopping 100 ms later gives the duration of at least 100
            // checked below.
            started.recorder.trackView("CardForm", "fragment", "start")
            Sdk.pump(100)
            started.recorder.trackView("CardForm", "fragment", "stop")

            // Pausing TestActivity, setting up the receipt and then stopping TestActivity follows
            // the order of a real screen change.
            started.controller.pause()
            val receipt = Robolectric.buildActivity(ReceiptScreenActivity::class.java).setup()
            started.controller.stop()
            assertTrue(Sdk.pumpUntil(60_000) { backend.requests("recording").size == 1 })
            // The receipt's record needs its init and a frame before the session closes, or its upload waits for the next launch.
            val frames = FileStorage.getVideoDir(false, false, ServiceLocator.getRecordingController().getSessionName(), "1")
            assertTrue(Sdk.pumpUntil { ServiceLocator.getRecordingController().hasCurrentInitResponse() &&
                    frames.list()?.any { it.endsWith(".jpg") } == true })
            // Ending the receipt screen closes the session and sends the second record.
            receipt.pause().stop()
            // The stub's logged lines are the failure message if the second upload never comes.
            assertTrue(backend.lines.joinToString("\n"), Sdk.pumpUntil(60_000) { backend.requests("recording").size == 2 })

            // Entries from both records, in upload order.
            val views = backend.requests("recording").flatMap { req ->
                val array = JSONObject(File(req, "event_data.txt").readText()).getJSONArray("vc_appear_events")
                (0 until array.length()).map { array.getJSONObject(it) }
            }
            // Each entry is rendered as name, type and state.
            assertEquals(listOf("TestActivity activity start", "CardForm fragment start", "CardForm fragment stop",
                "TestActivity activity stop", "ReceiptScreenActivity activity start", "ReceiptFragment fragment start",
                // A support activity pauses itself before its fragments.
                "ReceiptScreenActivity activity stop", "ReceiptFragment fragment stop"),
                views.map { "${it.getString("name")} ${it.getString("type")} ${it.getString("state")}" })
            val manual = views.first { it.getString("name") == "CardForm" && it.getString("state") == "stop" }
            assertTrue(manual.getLong("duration") >= 100)

            // A start entry should appear as a url Screen event and a stop entry as url_exit.
            val expected = views.map { "${it.getString("name")} ${if (it.getString("state") == "start") "url" else "url_exit"}" }
            // containsAll rather than equality, so extra Screen events do not fail the test.
            assertTrue(Sdk.pumpUntil(60_000) { screenEvents(backend).containsAll(expected) })
            // optString gives an empty string for events without a pageUrl instead of throwing.
            val fragmentEvent = backend.events().first { it.optString("pageUrl") == "ReceiptFragment" }
            assertEquals("Screen", fragmentEvent.getString("name"))
            assertEquals("fragment", fragmentEvent.getJSONObject("props").getString("type"))
        }
    }

    /**
     * Each Screen event is rendered as page and type, matching the expected strings above.
     */
    private fun screenEvents(backend: StubBackend) =
        backend.events().filter { it.getString("name") == "Screen" }.map { "${it.getString("pageUrl")} ${it.getString("type")}" }
}
