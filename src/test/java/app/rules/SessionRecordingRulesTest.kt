package app.rules

import app.image.display.ScreenUtils
import app.replay.session.events.ActiveView
import app.replay.session.events.ConnectionEvent
import app.replay.session.events.ElementSelector
import app.replay.session.events.EventTrackingModeEvent
import app.replay.session.events.KeyboardEvent
import app.replay.session.events.MultiTouchEvent
import app.replay.session.events.OrientationEvent
import app.replay.session.events.PointerTouch
import app.replay.session.events.RenderingModeEvent
import app.replay.session.events.SessionRecording
import app.replay.session.events.ViewFrame
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A record built as the SDK builds it gets times relative to the session start (touches, selectors,
 * keyboard: to the video start) and coordinates scaled per orientation; one read back is left as is.
 */
@RunWith(RobolectricTestRunner::class)
class SessionRecordingRulesTest {

    @Test
    fun recordsAreNormalisedOnceWhenBuilt() {
        val start = 10_000L
        val videoStart = 10_400L
        // The recorded screen is twice as wide and four times as tall as the current one (portrait).
        val screenX = ScreenUtils.screenWidth * 2.0
        val screenY = ScreenUtils.screenHeight * 4.0
        val touch = MultiTouchEvent(listOf(PointerTouch(200, 400, 0)), 10_500)
        val click = ElementSelector(ViewFrame(40, 80, 101, 41), "button", "Checkout", "Pay", "click", 10_600, 0)
        val keyboard = KeyboardEvent("show", ViewFrame(0, 100, 400, 200), 10_700)
        val recording = SessionRecording(
            listOf(touch), listOf(click), listOf(ActiveView(10_100, "Checkout", "activity", "start", -1)),
            // Landscape from 10,700 on: the keyboard event, at that very time, uses the swapped ratios.
            listOf(OrientationEvent(start, 0), OrientationEvent(10_700, 1)),
            listOf(keyboard), emptyList(), listOf(ConnectionEvent("wifi", 10_050)),
            listOf(RenderingModeEvent("native", 10_020)), listOf(EventTrackingModeEvent("full_tracking", 10_030)),
            emptyList(), start, 900, videoStart, screenX, screenY, 320, 480, 1_000_000, 2)

        val json = recording.toJson()
        assertEquals(listOf(100L, 50L, 20L, 30L, 0L, 700L), listOf("vc_appear_events", "connection_events",
            "rendering_mode_events", "event_tracking_mode_events", "orientation_events").map { json.at(it) } + json.at("orientation_events", 1))
        assertEquals(100L, touch.time)
        assertEquals(PointerTouch(100, 100, 0), touch.touches[0])      // x * 1/2, y * 1/4
        assertEquals(200L, click.time)
        assertEquals(ViewFrame(20, 20, 50, 10), click.viewFrame)        // truncated: 101/2 -> 50, 41/4 -> 10
        assertEquals(300L, keyboard.time)
        assertEquals(ViewFrame(0, 50, 100, 100), keyboard.viewFrame)    // landscape: x * 1/4, y * 1/2

        val again = SessionRecording.fromJson(json).toJson()
        assertEquals(json.toString(), again.toString())
    }

    private fun org.json.JSONObject.at(key: String, index: Int = 0) = getJSONArray(key).getJSONObject(index).getLong("time")
}
