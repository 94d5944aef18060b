/*
 * Makes a tap, a screen view and a custom event under each tracking mode in turn. After each mode
 * it checks whether the session's touch, selector and active-view lists grew. After stopping, the
 * uploaded batches show which custom events and screens got through, which is how no_tracking is
 * seen to keep the custom event out. The modes run in list order on one session, so the unknown
 * mode is tried while ignore_user_interaction is still in force.
 */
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

/**
 * setEventTrackingMode's gates: full_tracking lets everything through, ignore_user_interaction keeps
 * touches and clicks out but screens and custom events in, no_tracking keeps all out; an unknown
 * mode changes nothing.
 */
@RunWith(RobolectricTestRunner::class)
class EventTrackingModeRulesTest {

    @Test
    fun eachModeLetsThroughItsEvents() {
        StubBackend().use { backend ->
            val started = Sdk.start(backend)
            val recorder = started.recorder
            val controller = ServiceLocator.getRecordingController()
            assertTrue(Sdk.pumpUntil { controller.hasCurrentInitResponse() })

            // Maps each mode to three flags telling whether touches, selectors and active views
            // grew during that mode's actions.
            val passed = listOf("full_tracking", "ignore_user_interaction", "unknown", "no_tracking").associateWith { mode ->
                recorder.setEventTrackingMode(mode)
                val session = controller.session
                // Sizes are taken before and after each mode, so entries from earlier modes do not
                // count.
                val before = listOf(session.multitouches.size, session.selectors.size, session.activeViews.size)
                Sdk.tap(started.activity.button)
                recorder.trackView("view-$mode", "activity", "start")
                recorder.trackEvent("event-$mode")
                val after = listOf(session.multitouches.size, session.selectors.size, session.activeViews.size)
                before.zip(after).map { (b, a) -> a > b }
            }
            // touch, click, screen
            assertEquals(listOf(true, true, true), passed["full_tracking"])
            assertEquals(listOf(false, false, true), passed["ignore_user_interaction"])
            assertEquals(listOf(false, false, true), passed["unknown"])
            assertEquals(listOf(false, false, false), passed["no_tracking"])

            recorder.stopRecording()
            // Waits up to 60 s for event-unknown, the last custom event expected to arrive.
            assertTrue(Sdk.pumpUntil(60_000) { "event-unknown" in names(backend) })
            val names = names(backend)
            // distinct keeps the order of first appearance, and no_tracking's event must be
            // absent.
            assertEquals(listOf("full_tracking", "ignore_user_interaction", "unknown"), names.filter { it.startsWith("event-") }.map { it.removePrefix("event-") }.distinct())
            assertTrue("view-unknown" in names && "view-no_tracking" !in names)
        }
    }

    /** Event and screen (pageUrl) names in the answered events batches. */
    private fun names(backend: StubBackend) = backend.requests("events").filter { File(it, "response.json").exists() }.flatMap {
        // Each event adds its name and its pageUrl, or an empty string when it has none, so
        // screens are found by their URL.
        val array = JSONArray(File(it, "body.json").readText())
        (0 until array.length()).flatMap { i -> array.getJSONObject(i).let { e -> listOf(e.getString("name"), e.optString("pageUrl")) } }
    }
}
