package app.jobs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import app.core.LogListener
import app.testing.Sdk
import app.testing.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Job 4: a server-given rendering mode draws the recorded frames; disableRendering blanks them until
 * restoreRendering; wireframe from setRenderingMode is refused; a mode kept from restoreRendering
 * survives the next check only for an account that may switch rendering modes.
 */
@RunWith(RobolectricTestRunner::class)
class RenderingModesJobTest {

    /**
     * Counted across both sessions; captureFrames compares against the value before each call.
     */
    private val captures = AtomicInteger()

    @Test
    fun framesFollowTheRenderingModeAndOnlyPowerUsersKeepARestrictedOne() {
        lateinit var started: Sdk.Started
        // The server names icon_blueprint as the rendering mode for this session.
        val icons = StubBackend("--mobile-rendering-mode", "icon_blueprint").use { backend ->
            started = Sdk.start(backend) { recorder ->
                recorder.setDebugAspects(listOf(-1))
                recorder.setLogListener(object : LogListener {
                    override fun onLog(aspect: Int, priority: Int, tag: String, message: String) {
                        if ("captureFrameAndStoreIt" in message) captures.incrementAndGet()
                    }
                })
            }
            val (recorder, activity) = started.recorder to started.activity
            assertTrue(Sdk.pumpUntil { backend.requests("init").isNotEmpty() })
            captureFrames(activity)
            // Frames are drawn blank white while rendering is disabled.
            recorder.disableRendering()
            assertTrue(recorder.isRenderingPaused())
            captureFrames(activity)
            recorder.restoreRendering()
            assertFalse(recorder.isRenderingPaused())
            // Wireframe is refused, so the frames that follow stay icon_blueprint.
            recorder.setRenderingMode("wireframe", null)
            captureFrames(activity)
            recorder.stopRecording()
            kinds(backend)
        }
        // Frames drawn before the check answered are native.
        assertEquals(listOf(ICONS, WHITE, ICONS), icons.dropWhile { it == NATIVE })

        // The restored mode is now the app's own: a power user's next session keeps it, though the
        // server names none; another account's falls back to native.
        assertEquals(listOf(ICONS), nextSession(started, StubBackend("--test-can-switch-rendering-mode")))
        // Only the final run is checked, so frames drawn before check answered do not count.
        assertEquals(NATIVE, nextSession(started, StubBackend()).last())
    }

    private fun nextSession(started: Sdk.Started, next: StubBackend): List<String> = next.use { backend ->
        System.setProperty("sdk.server.url.0", backend.url)
        started.recorder.startRecording()
        assertTrue(Sdk.pumpUntil { backend.requests("init").isNotEmpty() })
        captureFrames(started.activity)
        started.recorder.stopRecording()
        kinds(backend)
    }

    /** Reports a drawn frame, as the platform would, so capture goes on; waits for two more frames. */
    private fun captureFrames(activity: Activity) {
        val before = captures.get()
        // Capture goes on only after a drawn frame is reported.
        shadowOf(activity.window).reportOnFrameMetricsAvailable(FrameMetricsBuilder().build())
        // Two captures after the report make sure at least one frame follows the latest mode
        // change.
        assertTrue(Sdk.pumpUntil { captures.get() >= before + 2 })
    }

    /** The kinds of the uploaded video's frames, in order, runs of one kind counted once. */
    private fun kinds(backend: StubBackend): List<String> {
        assertTrue(Sdk.pumpUntil(60_000) { backend.requests("recording").isNotEmpty() })
        val video = File(backend.requests("recording").single(), "video_data-video.mjpeg").readBytes()
        val kinds = ArrayList<String>()
        var start = 0
        while (start < video.size) {
            // The scan starts past the two-byte FF D8 and stops at FF D9; end + 2 is the next
            // image's first byte.
            var end = start + 2
            while (!(video[end] == 0xFF.toByte() && video[end + 1] == 0xD9.toByte())) end++
            val kind = kind(BitmapFactory.decodeByteArray(video, start, end + 2 - start))
            // Runs collapse: native, native, icons, white, white, icons gives native, icons,
            // white, icons.
            if (kinds.lastOrNull() != kind) kinds.add(kind)
            start = end + 2
        }
        return kinds
    }

    /** White everywhere; mostly the blueprint fill, with white icons; or else the real views. */
    private fun kind(frame: Bitmap): String {
        val pixels = IntArray(frame.width * frame.height).also { frame.getPixels(it, 0, frame.width, 0, 0, frame.width, frame.height) }
        // Red, green and blue must each be within 23 of c; alpha is ignored.
        fun near(p: Int, c: Int) = listOf(16, 8, 0).all { Math.abs((p shr it and 0xFF) - (c shr it and 0xFF)) < 24 }
        return when {
            pixels.all { near(it, Color.WHITE) } -> WHITE
            // Over half the pixels in the blueprint fill and more than 10 white ones, so a plain
            // fill frame is not counted.
            pixels.count { near(it, Color.rgb(0x1F, 0x3A, 0x5C)) } > pixels.size / 2 && pixels.count { near(it, Color.WHITE) } > 10 -> ICONS
            else -> NATIVE
        }
    }

    companion object {
        const val WHITE = "white"
        const val ICONS = "icon_blueprint"
        const val NATIVE = "native"
    }
}
