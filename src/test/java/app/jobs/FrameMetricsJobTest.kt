package app.jobs

import android.app.Activity
import android.util.Log
import android.view.FrameMetrics
import app.core.LogListener
import app.testing.SecondTestActivity
import app.testing.Sdk
import app.testing.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Job 20: the frame metrics the platform reports for the recorded windows are summed per record and
 * logged (tag SessionFrameMetrics) as each record is saved, then reset; a reported frame also makes
 * an idle screen be captured again.
 */
@RunWith(RobolectricTestRunner::class)
class FrameMetricsJobTest {

    private val logs = CopyOnWriteArrayList<String>()

    @Test
    fun frameStatsAreLoggedWithEachRecordAndResetAfterIt() {
        StubBackend().use { backend ->
            val started = Sdk.start(backend) { recorder ->
                recorder.setDebugAspects(listOf(-1, Log.INFO))
                recorder.setLogListener(object : LogListener {
                    override fun onLog(aspect: Int, priority: Int, tag: String, message: String) { logs.add("$tag: $message") }
                })
            }
            // Robolectric draws no frames through a renderer, so the test reports them as the platform would.
            assertTrue(Sdk.pumpUntil { logs.contains("VIDEO_FRAME: App is idle -> do not catch new frame.") })
            val captured = captures()
            frame(started.activity, layoutMs = 14, drawMs = 6)
            assertTrue("a reported frame makes the idle window be captured", Sdk.pumpUntil { captures() > captured })
            frame(started.activity, layoutMs = 26, drawMs = 4)
            frame(started.activity, layoutMs = 8, drawMs = 2)

            // The first screen pauses before the second is set up and stops after it.
            started.controller.pause()
            val second = Robolectric.buildActivity(SecondTestActivity::class.java).setup()
            started.controller.stop()
            // A record with no frame is not uploaded: the second screen gets one before going away.
            assertTrue(Sdk.pumpUntil { stats().size == 1 && logs.any { "captureFrameAndStoreIt" in it && "/video/1/" in it } })
            frame(second.get(), layoutMs = 5, drawMs = 3)
            second.pause().stop()
            assertTrue(Sdk.pumpUntil(60_000) { backend.requests("recording").size == 2 })

            val (first, last) = stats()
            assertEquals("0", first["record"])
            // Frame totals are 14+6=20, 26+4=30 and 8+2=10 ms. Two of the three count as slow,
            // which is 66.67%. Averages are 60/3=20 ms total, 48/3=16 ms layout and 12/3=4 ms
            // draw.
            assertEquals(3f, first["frameCount"])
            assertEquals(2f, first["slowFrameCount"])
            assertEquals(66.67f, first["slowFramePercent"]!! as Float, 0.01f)
            assertEquals(20f, first["avgTotalMs"]!! as Float, 0.01f)
            assertEquals(16f, first["avgLayoutMeasureMs"]!! as Float, 0.01f)
            assertEquals(4f, first["avgDrawMs"]!! as Float, 0.01f)
            assertEquals("1", last["record"])
            // One frame of 5+3=8 ms shows the counts restarted from zero after record 0.
            assertEquals(1f, last["frameCount"])
            assertEquals(0f, last["slowFrameCount"])
            assertEquals(8f, last["avgTotalMs"]!! as Float, 0.01f)
        }
    }

    /** One frame drawn in the given layout and draw times; nothing else takes time, so they sum to its total. */
    private fun frame(activity: Activity, layoutMs: Long, drawMs: Long) {
        // FrameMetrics durations are in nanoseconds, hence the factor of 1,000,000.
        shadowOf(activity.window).reportOnFrameMetricsAvailable(FrameMetricsBuilder()
            .setMetric(FrameMetrics.LAYOUT_MEASURE_DURATION, layoutMs * 1_000_000)
            .setMetric(FrameMetrics.DRAW_DURATION, drawMs * 1_000_000).build())
        // Pumping lets the SDK handle this report before the next one arrives.
        Sdk.pump(50)
    }

    private fun captures() = logs.count { it.contains("captureFrameAndStoreIt") }

    /** Each saved record's order with the FrameStats logged just before it was saved. */
    private fun stats(): List<Map<String, Any>> {
        var last = emptyMap<String, Any>()
        return logs.mapNotNull { line ->
            if (line.startsWith("SessionFrameMetrics: FrameStats(")) {
                // Keeps the latest stats line, which the next saved-record line then takes along
                // with its record number.
                last = Regex("(\\w+)=([\\d.]+)").findAll(line).associate { it.groupValues[1] to it.groupValues[2].toFloat() }
            }
            Regex("records/(\\d+)/record.json").find(line)?.let { last + ("record" to it.groupValues[1]) }
        }
    }
}
