package app.jobs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.Button
import app.core.LogListener
import app.core.util.ActivityProvider
import app.testing.Sdk
import app.testing.StubBackend
import app.testing.TestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Job 5: in native frames the excluded views (EditText by default, the views and classes the app
 * adds) are painted over in the wireframe colour, included views are not, and the rest shows the
 * real views.
 */
@RunWith(RobolectricTestRunner::class)
class SensitiveViewsJobTest {

    private val captures = AtomicInteger()

    @Test
    fun excludedViewsAreMaskedInTheUploadedFrames() {
        StubBackend().use { backend ->
            val started = Sdk.start(backend, renderingMode = "native") { recorder ->
                recorder.setDebugAspects(listOf(-1))
                recorder.setLogListener(object : LogListener {
                    override fun onLog(aspect: Int, priority: Int, tag: String, message: String) {
                        if ("captureFrameAndStoreIt" in message) captures.incrementAndGet()
                    }
                })
                // Red is what isMasked looks for.
                recorder.setWireframeColor(Color.RED)
                // Inside start the current activity is the TestActivity, so the title is excluded
                // before the first frame.
                recorder.addExcludedView((ActivityProvider.Current.activity as TestActivity).title)
            }
            val (recorder, activity) = started.recorder to started.activity
            captureFrames(activity)
            // Now the title is shown again and the field, though an EditText, is included.
            recorder.removeExcludedView(activity.title)
            recorder.addIncludedView(activity.field)
            // Buttons are excluded by class from here on.
            recorder.addExcludedClass(Button::class.java)
            captureFrames(activity)
            recorder.stopRecording()

            assertTrue(Sdk.pumpUntil(60_000) { backend.requests("recording").isNotEmpty() })
            val video = File(backend.requests("recording").single(), "video_data-video.mjpeg").readBytes()
            val views = listOf(activity.title, activity.field, activity.button)
            val masked = ArrayList<List<Boolean>>()
            var start = 0
            while (start < video.size) {
                var end = start + 2
                while (!(video[end] == 0xFF.toByte() && video[end + 1] == 0xD9.toByte())) end++
                val frame = BitmapFactory.decodeByteArray(video, start, end + 2 - start)
                val now = views.map { isMasked(frame, it) }
                // Only changes in the masked pattern are kept, so first and last are the two
                // phases.
                if (masked.lastOrNull() != now) masked.add(now)
                start = end + 2
            }
            // Title (excluded by reference), field (EditText, excluded by class), button; a frame drawn
            // while the lists changed may show a mix.
            assertEquals(listOf(true, true, false), masked.first())
            assertEquals(listOf(false, false, true), masked.last())
        }
    }

    /** Reports a drawn frame, as the platform would, so capture goes on; waits for two more frames. */
    private fun captureFrames(activity: TestActivity) {
        val before = captures.get()
        shadowOf(activity.window).reportOnFrameMetricsAvailable(FrameMetricsBuilder().build())
        assertTrue(Sdk.pumpUntil { captures.get() >= before + 2 })
    }

    /** Whether the view's place in the frame (scaled from the screen, less the edges JPEG blurs) is all the wireframe colour. */
    private fun isMasked(frame: Bitmap, view: View): Boolean {
        // Frame-to-screen scale; a 1080-wide root and a 540-wide frame give 0.5.
        val x = frame.width.toFloat() / view.rootView.width
        val y = frame.height.toFloat() / view.rootView.height
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        // Three pixels are trimmed from every side, where JPEG smears the mask edge into its
        // surroundings.
        val left = (at[0] * x).toInt() + 3
        val top = (at[1] * y).toInt() + 3
        val right = ((at[0] + view.width) * x).toInt() - 3
        val bottom = ((at[1] + view.height) * y).toInt() - 3
        val pixels = (top until bottom).flatMap { y -> (left until right).map { x -> frame.getPixel(x, y) } }
        // Strongly red with little green or blue, which allows for JPEG colour drift.
        return pixels.all { Color.red(it) > 200 && Color.green(it) < 60 && Color.blue(it) < 60 }
    }
}
