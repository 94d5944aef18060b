package app.rules

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.Window
import app.keyboard.KeyboardVisibilityMonitor
import app.metrics.frame.FrameRateMonitor
import app.testing.TestActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder
import org.robolectric.shadows.ShadowDisplay

/** The per-window monitors (keyboard, frame metrics): what they keep listening to across registrations. */
@RunWith(RobolectricTestRunner::class)
class WindowMonitorRulesTest {

    private val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()

    @Test
    fun aKeyboardRegistrationReplacesTheLastAndStartsFromAClosedKeyboard() {
        val root = activity.window.decorView
        val height = root.height
        val seen = mutableListOf<String>()
        KeyboardVisibilityMonitor.register(activity) { type, _ -> seen.add("first $type") }
        KeyboardVisibilityMonitor.register(activity) { type, _ -> seen.add("second $type") }
        visibleHeight(root, height / 2)
        // Unregistered while open, closed meanwhile: the next registration reports the next show.
        KeyboardVisibilityMonitor.unregister(activity)
        visibleHeight(root, height)
        KeyboardVisibilityMonitor.register(activity) { type, _ -> seen.add("third $type") }
        visibleHeight(root, height / 2)
        assertEquals(listOf("second show", "third show"), seen)
    }

    @Test
    fun eachMonitoredWindowCountsItsFramesOnceUntilMonitoringStops() {
        val dialog = Dialog(activity).apply { show() }.window!!
        // Before monitoring starts no window is attached; starting twice attaches the activity once.
        FrameRateMonitor.attachToWindows(listOf(dialog))
        FrameRateMonitor.startMonitoring(activity)
        FrameRateMonitor.startMonitoring(activity)
        frame(activity.window)
        frame(dialog)
        assertEquals(1, FrameRateMonitor.snapshotAndReset().frameCount)

        // Stopping stops every window it attached.
        FrameRateMonitor.attachToWindows(listOf(dialog))
        frame(dialog)
        FrameRateMonitor.stopMonitoring(activity)
        frame(activity.window)
        frame(dialog)
        assertEquals(1, FrameRateMonitor.snapshotAndReset().frameCount)
    }

    private fun frame(window: Window) = shadowOf(window).reportOnFrameMetricsAvailable(FrameMetricsBuilder().build())

    /** Sets the window's visible height (a shown soft keyboard shrinks it) and lays out again. */
    private fun visibleHeight(view: View, height: Int) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height)
        view.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
