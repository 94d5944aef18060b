package app.jobs

import android.graphics.BitmapFactory
import app.core.services.ServiceLocator
import app.image.display.FileStorage
import app.image.display.Logger
import app.testing.SecondTestActivity
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Job 3: frames are captured, a record closes on a screen change and at the session end, and each is uploaded as a video. */
@RunWith(RobolectricTestRunner::class)
class RecordingJobTest {

    @Test
    fun eachRecordIsRenderedAndUploaded() {
        ShadowLog.stream = System.out
        Logger.settings.setDebugAspects(listOf(-1, 1))
        StubBackend().use { backend ->
            val started = Sdk.start(backend)
            val recorder = started.recorder
            val videoRecorder = ServiceLocator.getVideoRecorder()
            val session = ServiceLocator.getRecordingController().getSessionName()
            val frames = FileStorage.getVideoDir(false, false, session, "0")
            assertTrue(Sdk.pumpUntil { recorder.isRecording() && (frames.list()?.count { it.endsWith(".jpg") } ?: 0) >= 2 &&
                    System.currentTimeMillis() - videoRecorder.startTime.get() > 2_500 })

            started.controller.pause()
            Robolectric.buildActivity(SecondTestActivity::class.java).setup()
            started.controller.stop()
            println("T1: after switch " + backend.lines)
            assertTrue(Sdk.pumpUntil(60_000) { backend.requests("recording").size == 1 })
            Sdk.pump(1500)
            recorder.stopRecording()
            assertFalse(recorder.isRecording())
            assertTrue(Sdk.pumpUntil(60_000) { backend.requests("recording").size == 2 })
            println("T1: " + backend.lines.joinToString("\n"))
            backend.requests("recording").forEach { println("T1: " + it.list()!!.toList()) }
        }
    }
}
