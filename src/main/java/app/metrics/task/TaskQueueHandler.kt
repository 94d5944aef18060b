package app.metrics.task

import android.util.Log
import app.core.services.ServiceLocator
import app.image.display.ErrorLogger
import app.image.display.FileStorage
import app.image.display.JpgFileFilter
import app.image.display.Logger
import app.metrics.activity.VideoRecorder.VideoFrameEntry
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray

/**
 * Renders recorded frames into videos, one record at a time on its own thread.
 *
 * Stand-in for a device video encoder: the video file written is a Motion-JPEG stream, the
 * record's JPEG frames back to back in the order of its frame list, with no container and no
 * timing. The record's length goes to the duration file beside it (total ms as text).
 */
class TaskQueueHandler {

    /**
     * With one thread, renders run one at a time in the order queued. Being a daemon, the thread
     * never keeps the process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, TAG).apply { isDaemon = true }
    }

    /**
     * Queues the render of one record; when it ends the result goes to the VideoRecorder for a
     * live session, or to the CachedSessionManager for a session left by an earlier run.
     */
    fun addRenderTask(sessionKey: String, handlingCachedSession: Boolean, recordingOrder: Int) {
        executor.execute {
            // render catches its own exceptions, so the result callback always runs, on this
            // worker thread.
            val success = render(sessionKey, recordingOrder)
            Logger.log(Log.INFO, TAG, "Rendered record $recordingOrder of $sessionKey: success=$success")
            if (handlingCachedSession) {
                ServiceLocator.getCachedSessionManager().handleRecordingResult(success)
            } else {
                ServiceLocator.getVideoRecorder().onRenderFinished(sessionKey, success, recordingOrder)
            }
        }
    }

    private fun render(sessionKey: String, recordingOrder: Int): Boolean {
        val order = recordingOrder.toString()
        return try {
            val frames = VideoFrameEntry.parseList(JSONArray(FileStorage.readFile(FileStorage.getVideoJsonFile(false, sessionKey, recordingOrder))))
            // A record with no frames counts as a failure rather than an empty video.
            if (frames.isEmpty()) throw IllegalStateException("Record $recordingOrder of $sessionKey has no frames")
            val frameDir = FileStorage.getVideoDir(false, false, sessionKey, order)

            // Frame files are appended in list order. A missing frame file ends the render before
            // any duration is written.
            FileOutputStream(FileStorage.getVideoFile(true, sessionKey, order)).use { video ->
                frames.forEach { frame -> File(frameDir, frame.fileName).inputStream().use { it.copyTo(video) } }
            }
            // Example: frames of 40, 40 and 50 ms write "130".
            FileStorage.writeToFile(frames.sumOf { it.duration }.toString(), FileStorage.durationFile(true, sessionKey, order))
            // The JPEG frames are deleted only after the video and the duration are written; an
            // earlier failure leaves them in place.
            FileStorage.deleteFiles(frameDir.listFiles(JpgFileFilter))
            true
        } catch (e: Exception) {
            ErrorLogger.logException(Log.INFO, TAG, e)
            false
        }
    }

    companion object {
        private val TAG: String = TaskQueueHandler::class.java.simpleName
    }
}
