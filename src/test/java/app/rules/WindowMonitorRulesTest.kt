package app.rules

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.Window
import app.keyboard.KeyboardVisibilityMonitor
import app.metrics.frame.FrameRateMonitor
import app.testing.SecondTestActivity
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
    fun eachMonitoredWindowCountsItsFramesUntilMonitoringStops() {
        val other = Robolectric.buildActivity(SecondTestActivity::class.java).setup().get()
        val dialog = Dialog(activity).apply { show() }.window!!
        // Before monitoring starts no window is attached.
        FrameRateMonitor.attachToWindows(listOf(dialog))
        frame(dialog)
        assertEquals(0, FrameRateMonitor.snapshotAndReset().frameCount)

        // Monitoring a second screen keeps the first one's windows; stopping stops them all.
        FrameRateMonitor.startMonitoring(activity)
        FrameRateMonitor.attachToWindows(listOf(dialog))
        FrameRateMonitor.startMonitoring(other)
        listOf(activity.window, dialog, other.window).forEach { frame(it) }
        assertEquals(3, FrameRateMonitor.snapshotAndReset().frameCount)
        FrameRateMonitor.stopMonitoring(other)
        listOf(activity.window, dialog, other.window).forEach { frame(it) }
        assertEquals(0, FrameRateMonitor.snapshotAndReset().frameCount)
    }

    private fun frame(window: Window) = shadowOf(window).reportOnFrameMetricsAvailable(FrameMetricsBuilder().build())

    /** Sets the window's visible height (a shown soft keyboard shrinks it) and lays out again. */
    private fun visibleHeight(view: View, height: Int) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height)
        view.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
