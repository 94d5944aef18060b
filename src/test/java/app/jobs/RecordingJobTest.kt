package app.jobs

import android.graphics.BitmapFactory
import app.core.services.ServiceLocator
import app.image.display.FileStorage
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
import java.io.File

/** Job 3: frames are captured, a record closes on a screen change and at the session end, and each is uploaded as a video. */
@RunWith(RobolectricTestRunner::class)
class RecordingJobTest {

    @Test
    fun eachRecordIsRenderedAndUploaded() {
        StubBackend().use { backend ->
            val started = Sdk.start(backend)
            val recorder = started.recorder
            val videoRecorder = ServiceLocator.getVideoRecorder()
            val session = ServiceLocator.getRecordingController().getSessionName()
            val frames = FileStorage.getVideoDir(false, false, session, "0")
            // Frames are taken, and the record has lasted past the shortest one a screen change closes.
            assertTrue(Sdk.pumpUntil {
                // 2.5 s is past the 2 s minimum below which a screen change does not close the
                // record.
                recorder.isRecording() && (frames.list()?.count { it.endsWith(".jpg") } ?: 0) >= 2 &&
                    System.currentTimeMillis() - videoRecorder.startTime.get() > 2_500
            })
            // Back on the same screen: the record goes on, keeping the frames it has.
            val taken = frames.list()!!.count { it.endsWith(".jpg") }
            // Pause and resume on the same activity keep the record and its frames; taken is
            // checked against the first video.
            started.controller.pause().resume()

            started.controller.pause()
            // A new activity while the first is paused is a screen change: record 0 closes and
            // record 1 starts.
            Robolectric.buildActivity(SecondTestActivity::class.java).setup()
            started.controller.stop()
            assertTrue(Sdk.pumpUntil(60_000) { backend.requests("recording").size == 1 })
            // Record "1" needs a frame before stopRecording, or it has nothing to upload.
            assertTrue(Sdk.pumpUntil { (FileStorage.getVideoDir(false, false, session, "1").list()?.count { it.endsWith(".jpg") } ?: 0) >= 1 })
            recorder.stopRecording()
            assertFalse(recorder.isRecording())
            assertTrue(Sdk.pumpUntil(60_000) { backend.requests("recording").size == 2 })

            val vid = JSONObject(File(backend.requests("check")[0], "response.json").readText()).getString("vid")
            val rids = backend.requests("init").map { JSONObject(File(it, "response.json").readText()).getString("rid") }
            // Uploads arrive in record order, so the index and the rid of the matching init follow
            // the loop order.
            backend.requests("recording").forEachIndexed { order, upload ->
                val query = backend.query(upload)
                assertEquals("default", query["group"])
                assertEquals(rids[order], query["rid"])
                assertEquals(vid, query["vid"])
                assertEquals(backend.url, query["serverHost"])
                assertTrue(query["duration"]!!.toLong() > 0)
                val record = JSONObject(File(upload, "event_data.txt").readText())
                assertEquals(order, JSONObject(File(upload, "record_data.txt").readText()).getInt("index"))
                // The video is the record's JPEG frames back to back, each of the record's video size.
                val jpegs = splitJpegs(File(upload, "video_data-video.mjpeg").readBytes())
                assertTrue(jpegs.isNotEmpty())
                jpegs.forEach {
                    val frame = BitmapFactory.decodeByteArray(it, 0, it.size)
                    assertEquals(record.getInt("videoWidth"), frame.width)
                    assertEquals(record.getInt("videoHeight"), frame.height)
                }
                if (order == 0) {
                    assertTrue(jpegs.size >= taken)
                    assertTrue(record.getJSONArray("vc_appear_events").toString().contains("\"TestActivity\""))
                }
            }
            // Once both records are up, the session's files are gone.
            assertTrue(Sdk.pumpUntil { !FileStorage.sessionFolder(false, false, session).exists() })
        }
    }

    /** Cuts a stream at each end-of-image marker; fails unless every piece is a whole JPEG. */
    private fun splitJpegs(video: ByteArray): List<ByteArray> {
        val pieces = mutableListOf<ByteArray>()
        var start = 0
        // FF D9 ends an image; it counts only where the stream ends or the next FF D8 follows
        // right after.
        for (i in 1 until video.size) {
            val eoi = video[i - 1] == 0xFF.toByte() && video[i] == 0xD9.toByte()
            if (eoi && (i + 1 == video.size || (i + 2 < video.size && video[i + 1] == 0xFF.toByte() && video[i + 2] == 0xD8.toByte()))) {
                pieces.add(video.copyOfRange(start, i + 1))
                start = i + 1
            }
        }
        // Start reaches the size only if no bytes trail the last cut.
        assertEquals("the stream ends with a whole frame", video.size, start)
        // Each piece must open with FF D8, the JPEG start-of-image marker.
        pieces.forEach { assertTrue(it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte()) }
        return pieces
    }
}
