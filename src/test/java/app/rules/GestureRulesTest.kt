/*
 * Attaches a WindowTouchHook to a Robolectric activity's window with a callback that records each
 * tap, scroll, pointer-down and pointer-up as a line of text. Synthetic MotionEvents are then
 * dispatched through the window callback and the lines compared. The hook is attached when the
 * test instance is built, so every test starts hooked with an empty log. The window's callback
 * from before the hook is kept for the detach check. Each line is the kind followed by id:x,y for
 * every touch the event carries.
 */
package app.rules

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT
import android.view.MotionEvent.ACTION_POINTER_UP
import android.view.MotionEvent.ACTION_UP
import android.view.Window
import app.replay.session.events.MultiTouchEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import touch.gesture.GestureHost
import touch.gesture.WindowTouchHook

/** How a window's touches become taps, scrolls and pointer events (touch.gesture), through the window hook. */
@RunWith(RobolectricTestRunner::class)
class GestureRulesTest {

    /**
     * Log of reported gestures, one string per callback, in report order.
     */
    private val seen = mutableListOf<String>()
    private val window: Window = Robolectric.buildActivity(Activity::class.java).setup().get().window
    /**
     * Captured before the hook is attached, so detaching can be checked to restore it.
     */
    private val original = window.callback
    /**
     * Attached here so every test dispatches through the hooked callback.
     */
    private val hook = WindowTouchHook(window).also { it.attach(reporter(), object : GestureHost.AttachmentCallback() {}) }

    @Test
    fun onlyAStillUncancelledGestureIsATap() {
        // A move of 4 by 2 pixels from the down point stays within the slop, so the lift is a tap.
        gesture(ACTION_DOWN to listOf(10f to 10f), ACTION_MOVE to listOf(14f to 12f), ACTION_UP to listOf(14f to 12f))
        // Past the slop (3% of the screen diagonal) it is a scroll, reported each 7% of travel and where it lifts.
        gesture(ACTION_DOWN to listOf(10f to 10f), ACTION_MOVE to listOf(10f to 60f), ACTION_UP to listOf(10f to 70f))
        // A cancelled gesture reports nothing, even when an up follows the cancel.
        gesture(ACTION_DOWN to listOf(10f to 10f), ACTION_CANCEL to listOf(10f to 10f), ACTION_UP to listOf(10f to 10f))
        // The 50 px move passes the slop and is reported where it stands, then again where it
        // lifts at 70.
        assertEquals(listOf("tap 0:10,10", "scroll 0:10,60", "scroll 0:10,70"), seen)
    }

    @Test
    fun aSecondFingerIsReportedAndATapKeepsBothDownPoints() {
        // Pointer-down and pointer-up for index 1 are each reported with both fingers, and the tap
        // keeps both down points.
        gesture(ACTION_DOWN to listOf(10f to 10f), pointer(ACTION_POINTER_DOWN) to listOf(10f to 10f, 100f to 100f),
            pointer(ACTION_POINTER_UP) to listOf(10f to 10f, 100f to 100f), ACTION_UP to listOf(10f to 10f))
        assertEquals(listOf("down 0:10,10 1:100,100", "up 0:10,10 1:100,100", "tap 0:10,10 1:100,100"), seen)

        // The first finger lifts and goes down again: the new pointer is the first, not the last.
        seen.clear()
        // Here pointer-up and the later pointer-down carry index 0, so the first finger lifts and
        // comes back at 50,50.
        gesture(ACTION_DOWN to listOf(10f to 10f), pointer(ACTION_POINTER_DOWN) to listOf(10f to 10f, 100f to 100f),
            ACTION_POINTER_UP to listOf(10f to 10f, 100f to 100f), ACTION_POINTER_DOWN to listOf(50f to 50f, 100f to 100f),
            ACTION_UP to listOf(50f to 50f))
        assertEquals("tap 0:50,50 1:100,100", seen.last())
    }

    @Test
    fun aHookedWindowReportsEachGestureOnceUntilDetached() {
        // A second hook on the same window returns 1, and the tap below is still reported only
        // once.
        assertEquals(1, WindowTouchHook(window).attach(reporter(), object : GestureHost.AttachmentCallback() {}))
        gesture(ACTION_DOWN to listOf(10f to 10f), ACTION_UP to listOf(10f to 10f))
        // After detaching, the later tap at 20,20 is not reported.
        hook.detach()
        assertSame(original, window.callback)
        gesture(ACTION_DOWN to listOf(20f to 20f), ACTION_UP to listOf(20f to 20f))
        assertEquals(listOf("tap 0:10,10"), seen)
    }

    private fun reporter() = object : GestureHost.TouchCallback {
        override fun onTap(event: MultiTouchEvent) = report("tap", event)
        override fun onScroll(event: MultiTouchEvent) = report("scroll", event)
        override fun onPointerDown(event: MultiTouchEvent) = report("down", event)
        override fun onPointerUp(event: MultiTouchEvent) = report("up", event)
    }

    private fun report(kind: String, event: MultiTouchEvent) {
        seen.add((listOf(kind) + event.touches.map { "${it.id}:${it.x},${it.y}" }).joinToString(" "))
    }

    /**
     * Sets pointer index 1 in the action's index bits, so the event concerns the second pointer.
     */
    private fun pointer(action: Int) = action or (1 shl ACTION_POINTER_INDEX_SHIFT)

    /** Dispatches one event per step to the window, each with its pointers' positions (pointer ids 0, 1...). */
    private fun gesture(vararg steps: Pair<Int, List<Pair<Float, Float>>>) {
        // All events share one down time, each with event time down + 10.
        val down = SystemClock.uptimeMillis()
        steps.forEach { (action, points) ->
            val properties = points.indices.map { MotionEvent.PointerProperties().apply { id = it } }.toTypedArray()
            val coords = points.map { (x, y) -> MotionEvent.PointerCoords().apply { this.x = x; this.y = y } }.toTypedArray()
            // Dispatching through window.callback goes through whatever callback the hook
            // installed.
            window.callback.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
    }
}
