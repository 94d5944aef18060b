package app.jobs

import app.core.services.ServiceLocator
import app.image.display.FileStorage
import app.image.display.SdkPreferences
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

/** Job 16: a session left on disk while the backend was unreachable is uploaded once it answers, then deleted. */
@RunWith(RobolectricTestRunner::class)
class CachedSessionsJobTest {

    @Test
    fun leftSessionIsUploadedThenDeleted() {
        // Binds an ephemeral port and closes it at once, giving a local URL that refuses
        // connections.
        val down = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}" }
        StubBackend().use { backend ->
            // An earlier run: the backend is unreachable, so the record is rendered but stays on disk.
            val started = Sdk.start(backend) { System.setProperty("sdk.server.url.0", down) }
            val left = ServiceLocator.getRecordingController().getSessionName()
            val frames = FileStorage.getVideoDir(false, false, left, "0")
            // At least two frames make sure the left session has video to upload.
            assertTrue(Sdk.pumpUntil { (frames.list()?.count { it.endsWith(".jpg") } ?: 0) >= 2 })
            started.recorder.stopRecording()
            val video = FileStorage.getVideoFile(false, left, "0")
            // Data in the duration file is taken as the sign that the record has finished
            // rendering.
            assertTrue(Sdk.pumpUntil { FileStorage.hasData(FileStorage.durationFile(false, left, "0")) })
            val leftVideo = video.readBytes()
            val leftRecord = JSONObject(FileStorage.readFile(FileStorage.recordFile(false, left, "0"))!!)
            // Nothing reached the recording endpoint while the server URL pointed at the closed
            // port.
            assertTrue(backend.lines.none { it.contains("/rec/") })

            // The backend answers: the next session's check makes the left sessions go up, then their folders go,
            // one whose video folder holds nothing to send too.
            val empty = FileStorage.getVideoDir(true, true, "left-without-video").parentFile!!
            System.setProperty("sdk.server.url.0", backend.url)
            started.recorder.startRecording()
            assertTrue(Sdk.pumpUntil(60_000) { !FileStorage.sessionFolder(false, false, left).exists() && !empty.exists() })

            // Exactly one recording upload, because the empty session has nothing to send.
            val upload = backend.requests("recording").single()
            assertArrayEquals(leftVideo, File(upload, "video_data-video.mjpeg").readBytes())
            assertEquals(leftRecord.getLong("session_start"), JSONObject(File(upload, "event_data.txt").readText()).getLong("session_start"))
            val query = backend.query(upload)
            // The init is matched by the rid in the upload's query, which ties the upload to the
            // init made for it.
            val cachedInit = backend.requests("init").map { JSONObject(File(it, "response.json").readText()) }
                .single { it.getString("rid") == query["rid"] }
            assertEquals(SdkPreferences.getSettingVid(), query["vid"])
            // Under an init of its own, not the live session's.
            assertTrue(cachedInit.getString("sid") != ServiceLocator.getRecordingController().getLastSid())
        }
    }
}
