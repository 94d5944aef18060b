/*
 * Captures app screens at a fixed frame rate as numbered frame files and groups them into
 * per-screen records, then writes each record's frame timings for rendering into video.
 * startNewRecording runs directly or on recordingExecutor and, under lock, decides whether a
 * screen change starts a new batch. setupNewBatch closes the previous record through
 * stopVideoCaptureAndCreateVideo, and captureVideoSequenceIfPossible then schedules a repeating
 * capture task on captureExecutor. Each tick renders the view roots, saves a bitmap, appends a
 * VideoFrameEntry to batches, and may force a new batch when the record runs too long. Stopping
 * cancels capture, writes the frame list as text and JSON, and queues a render task whose result
 * onRenderFinished handles.
 */
package app.metrics.activity

import app.core.json.ConsistencyRule
import app.core.json.JsonConverter
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.metrics.task.TaskQueueHandler
import analytics.event.tracking.EventTracker
import app.capture.overlay.SensitiveViewMasker
import app.capture.overlay.Size
import app.config.Dimens
import app.core.analytics.video.handlers.ScreenLifecycleHandler
import app.core.services.ServiceLocator
import app.drawable.JsonArrayConverter
import app.image.display.AppContextUtils
import app.image.display.DeviceCompat
import app.image.display.ErrorLogger
import app.image.display.FileStorage
import app.image.display.Logger
import app.image.display.SdkPreferences
import app.image.display.WindowUtils
import app.metrics.frame.FrameRateMonitor
import app.recording.core.session.RecordingController
import app.render.highlight.ScreenshotHandler
import app.render.highlight.ViewRootProvider
import app.render.highlight.ViewRootProvider.ViewRoot
import app.session.manager.SessionUploader

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.Window

import java.util.ArrayList
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

/**
 * The lint suppression covers the String.format calls below, which use the default locale.
 */
@SuppressLint("DefaultLocale")
class VideoRecorder {

    companion object {
        private val TAG: String = VideoRecorder::class.java.simpleName

        /**
         * In windowsRecentlyUpdated, a window drawn less than this 3000 ms ago counts as updated.
         */
        private val WINDOW_RECENT_MILLIS = TimeUnit.SECONDS.toMillis(3)

        /**
         * After 120000 ms with no stored frame, the capture task forces one frame even if no
         * window changed.
         */
        private val MAX_IDLE_MILLIS = TimeUnit.MINUTES.toMillis(2)
    }

    /**
     * Each collaborator is fetched from ServiceLocator on first access, not when the recorder is
     * built.
     */
    private val tracker: EventTracker by lazy { ServiceLocator.getEventTracker() }
    private val sessionUploader: SessionUploader by lazy { ServiceLocator.getSessionUploader() }
    private val viewRootProvider: ViewRootProvider by lazy { ServiceLocator.getViewRootProvider() }
    private val sessionHandler: RecordingController by lazy { ServiceLocator.getRecordingController() }
    private val screenLifecycleHandler: ScreenLifecycleHandler by lazy { ServiceLocator.getScreenLifecycleHandler() }
    private val taskQueueHandler: TaskQueueHandler by lazy { ServiceLocator.getTaskQueueHandler() }

    /**
     * The maximum frame size, refreshed from SensitiveViewMasker whenever a sequence starts;
     * renderFrame falls back to the same source if it is null.
     */
    private var videoSize: Size? = null

    /**
     * A shut-down executor rejects new tasks, so captureVideoSequenceIfPossible creates a new one
     * after cancelVideoCapture has shut this one down.
     */
    private var captureExecutor = ScheduledThreadPoolExecutor(2)
    /**
     * This executor runs startNewRecording off the caller's thread, and this class never shuts it
     * down.
     */
    private var recordingExecutor = ScheduledThreadPoolExecutor(2)

    /**
     * This is the screen of the batch being recorded; an empty string means there is no batch yet,
     * and setupNewBatch then closes no previous record.
     */
    private var currentScreenName = AtomicReference("")
    /**
     * Every tick checks this flag, so clearing it stops frames from being stored even before the
     * future is cancelled.
     */
    private val capturing = AtomicBoolean(false)
    /**
     * This is the index of the next frame in the current record; the frame file and the entry's
     * fileName are both built from it.
     */
    private var frameCount = AtomicInteger(0)

    /**
     * Holds the batch start in epoch millis; it is 0 only before the first startNewRecording,
     * which is how that method detects its first call.
     */
    var startTime = AtomicLong(0)

    // Used for video dimensions calculation.
    var videoWidth: Int = 0
    /**
     * These stay 0 until the first frame of a record sets them; setupNewBatch clears them again.
     */
    var videoHeight: Int = 0

    /**
     * Each entry records one stored frame: its file name, the milliseconds since the previous
     * frame (or since the batch start, for the first frame), and the wall-clock time.
     */
    class VideoFrameEntry(
        var fileName: String,
        var duration: Long,
        var generalTime: Long
    ) : JsonSerializable {

        /**
         * The file name comes from the frame index, so index 7 gives 7.jpg.
         */
        constructor(batchFrameNumber: Int, duration: Long, generalTime: Long)
                : this("$batchFrameNumber.jpg", duration, generalTime)

        override fun toJson(): JSONObject = JSONObject().apply {
            put("fileName", fileName)
            put("duration", duration)
            put("generalTime", generalTime)
        }

        companion object Parser : JsonParser<VideoFrameEntry> {
            val FIELDS = listOf(
                ConsistencyRule("fileName", false),
                ConsistencyRule("duration", false),
                ConsistencyRule("generalTime", false)
            )

            /**
             * Uses the same keys that toJson writes; getString and getLong throw JSONException if
             * a key is missing.
             */
            override fun fromJson(json: JSONObject) = VideoFrameEntry(
                fileName = json.getString("fileName"),
                duration = json.getLong("duration"),
                generalTime = json.getLong("generalTime")
            )

            @JvmStatic
            fun parseList(json: JSONArray): List<VideoFrameEntry> = JsonArrayConverter.toJsonObjectList(json).map { fromJson(it) }
        }
    }

    /**
     * recordFrameTimestamp adds to this list, and writeConfiguration and setupNewBatch replace it;
     * both the add and the swap in writeConfiguration happen under lock.
     */
    private var batches = ArrayList<VideoFrameEntry>()
    // List of futures used against cancellation of frame-capture threads
    private var captureFutures = ArrayList<Future<*>>()
    /**
     * Goes up by one for each scheduled sequence; only cancelVideoCapture resets it to 0.
     */
    private val activeCaptures = AtomicInteger(0)

    /**
     * Starts at 0, so an idle tick before any frame has been stored already exceeds
     * MAX_IDLE_MILLIS and forces a frame.
     */
    private var lastFrameTime = AtomicLong(0)
    /**
     * The long-idle branch sets this to 1, and each stored frame lowers it by one.
     */
    private val idleFrames = AtomicInteger(0)

    /**
     * Holds the latest screen given to setScreenName, which startNewRecording reads;
     * currentScreenName is the screen actually being recorded.
     */
    private var screenName = AtomicReference("")
    private val lock = Any()

    /**
     * Only the recorded screen name changes; frames, start time and capture go on unchanged.
     */
    private fun keepSameBatch(screenName: String) {
        Logger.log(Log.INFO, TAG, "keepSameBatch(): screenName=[${screenName}]")
        currentScreenName.set(screenName)
    }

    private fun setupNewBatch(screenName: String, forceNewBatch: Boolean) {
        Logger.log(Log.INFO, TAG, "setupNewBatch(): screenName=[${screenName}] forceNewBatch=[${forceNewBatch}]")
        // Clearing the flag stops the running task from storing frames and lets
        // captureVideoSequenceIfPossible schedule again.
        capturing.set(false)
        val currentTime = System.currentTimeMillis()
        frameCount.set(0)
        startTime.set(currentTime)
        // The new record stores its own video size with its first frame.
        videoWidth = 0
        videoHeight = 0
        // A previous record is closed only if one exists. For example, moving from screen A to B
        // closes A; moving from an empty name to B, forced or not, closes nothing.
        if ((currentScreenName.get() != "" && currentScreenName.get() != screenName) || (forceNewBatch && currentScreenName.get() != "")) {
            Logger.log(Log.INFO, TAG, "setupNewBatch(): stop video capture and create video")
            // This call also cancels capture, writes the old batch's frame list and queues its
            // render.
            stopVideoCaptureAndCreateVideo(false, sessionHandler.getSessionName(), false)
        }
        sessionHandler.setVideoStartTimestamp(currentTime)
        // Whether or not a record was closed, the new batch starts with an empty list.
        batches = ArrayList<VideoFrameEntry>()
        currentScreenName.set(screenName)
    }

    private fun captureVideoSequenceIfPossible() {
        Logger.log(Log.INFO, TAG, "captureVideoSequenceIfPossible()")
        // Scheduling happens only when no sequence is active and the session records, so repeated
        // calls don't stack tasks.
        if (!capturing.get() && sessionHandler.isRecordingEnabled()) {
            capturing.set(true)
            if (captureExecutor.isShutdown) {
                captureExecutor = ScheduledThreadPoolExecutor(2)
            }
            videoSize = SensitiveViewMasker.maxVideoSize
            Logger.log(-1, TAG, "Going to capture new sequence with videoSize: ${videoSize!!.width}x${videoSize!!.height}")
            activeCaptures.incrementAndGet()
            // The first tick runs at once and then every interval; the future is kept so that
            // cancelVideoCapture can cancel it.
            captureFutures.add(captureExecutor.scheduleAtFixedRate(createFrameCaptureTask(), 0, getFrameIntervalMillis(), TimeUnit.MILLISECONDS))
        }
    }

    private fun getFrameIntervalMillis(): Long {
        // Uses integer division: at 10 frames per second the interval is 100 ms, and at 3 it is
        // 333 ms.
        return 1000L / SdkPreferences.getFrameRate()
    }

    private fun createFrameCaptureTask(): Runnable {
        return object : Runnable {
            override fun run() {
                if (capturing.get()) {
                    try {
                        val viewRoots = viewRootProvider.getViewRootsToCapture(sessionHandler.getActivity())
                        val rootViewsToDraw: BooleanArray
                        // Where supported on API 24 and above, only windows drawn within
                        // WINDOW_RECENT_MILLIS are redrawn; on other devices every root counts as
                        // updated.
                        if (DeviceCompat.isSupported(AppContextUtils.context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            rootViewsToDraw = windowsRecentlyUpdated(getViewRootWindows(viewRoots))
                        } else {
                            rootViewsToDraw = viewRoots.map { true }.toBooleanArray()
                        }

                        // The same as rootViewsToDraw.any { it }.
                        var viewRootUpdated = false
                        for (updated in rootViewsToDraw) {
                            if (updated) {
                                viewRootUpdated = true
                                break
                            }
                        }
                        // A frame is taken when a window changed or a forced idle frame is owed;
                        // if a render is already in progress, the tick stores nothing.
                        if (viewRootUpdated || idleFrames.get() > 0) {
                            Logger.log(Log.INFO, "VIDEO_FRAME", "Should capture new frame.")
                            if (!ScreenshotHandler.isRendering()) {
                                captureFrameAndStoreIt(viewRoots, rootViewsToDraw)
                                // The entry is recorded after the file is saved, so it uses the
                                // same frameCount as the file name before the counter goes up.
                                recordFrameTimestamp()
                                stopIfRecordingTooLong()
                                sendSessionUrlToCrashlytics()
                                lastFrameTime.set(System.currentTimeMillis())
                                idleFrames.set(idleFrames.get() - 1)
                            }
                        } else {
                            // For example, if the last frame was at t and this tick runs at
                            // t+121000, the gap exceeds 120000, so idleFrames becomes 1 and the
                            // next tick captures.
                            if (System.currentTimeMillis() - lastFrameTime.get() > MAX_IDLE_MILLIS) {
                                Logger.log(Log.INFO, "VIDEO_FRAME", "Force frame capture on long idle.")
                                idleFrames.set(1)
                                return
                            } else {
                                Logger.log(Log.INFO, "VIDEO_FRAME", "App is idle -> do not catch new frame.")
                            }
                        }
                    } catch (e: Exception) {
                        // Failures are logged and swallowed, because an exception that escaped a
                        // scheduleAtFixedRate task would stop all its later runs.
                        ErrorLogger.logException(Log.INFO, TAG, e)
                    }
                }
            }
        }
    }

    private fun captureFrameAndStoreIt(viewRoots: List<ViewRoot>, rootViewsToDraw: BooleanArray) {
        // The path depends on the session name, the record counter and the frame index.
        val file = FileStorage.getFrameFile(true, sessionHandler.getSessionName(), sessionHandler.getRecordCounter(), frameCount.get())
        Logger.log(-1, TAG, "captureFrameAndStoreIt(): path=[%s]".format(file.path))
        FileStorage.saveBitmap(renderFrame(viewRoots, rootViewsToDraw, sessionHandler.getRotationDegrees()), 100, file)
    }

    private fun renderFrame(viewRoots: List<ViewRoot>, rootViewsToDraw: BooleanArray, rotation : Int): Bitmap {
        // The view roots size is recalculated before every capture.
        if (videoSize == null) {
            videoSize = SensitiveViewMasker.maxVideoSize
        }
        val viewRootSize = SensitiveViewMasker.calculateViewRootsSize(viewRoots)
        val videoSizeWithProportions = SensitiveViewMasker.computeVideoSize(videoSize!!, rotation, viewRootSize)
        // Only the first frame of a record sets videoWidth, videoHeight and the stored preference;
        // later frames still render at their own computed size.
        if (videoWidth == 0 || videoHeight == 0) {
            videoWidth = videoSizeWithProportions.width
            videoHeight = videoSizeWithProportions.height
            SdkPreferences.setVideoSize(videoSizeWithProportions)
        }
        // The video size is the size after rotation, so a frame turned by 90 or 270 degrees is
        // drawn at the swapped size.
        val renderSize = if (rotation == 90 || rotation == 270) Size(videoSizeWithProportions.height, videoSizeWithProportions.width) else videoSizeWithProportions
        // This local value shadows the field and is used only to time the render.
        val startTime = System.currentTimeMillis()
        val bitmap = ScreenshotHandler.createHandler().render(viewRoots, viewRootSize, renderSize, rootViewsToDraw, sessionHandler.getBlacklistedViews(), sessionHandler.getWhitelistedViews(), sessionHandler.getBlacklistedClasses())
        Logger.trace(Log.INFO, TAG, "[PERFORMANCE] Frame capture took: " + (System.currentTimeMillis() - startTime).toString())
        return SensitiveViewMasker.rotateBitmap(bitmap, rotation)
    }

    /**
     * For example, with a batch start of 1000 and frames at 1100 and 1250, the durations are 100
     * and 150.
     */
    private fun recordFrameTimestamp(): Unit = synchronized(lock) {
        val currentTime = System.currentTimeMillis()
        if (batches.isEmpty()) {
            batches.add(VideoFrameEntry(frameCount.get(), currentTime - startTime.get(), currentTime))
        } else {
            val lastEntry = batches[batches.lastIndex]
            batches.add(VideoFrameEntry(frameCount.get(), currentTime - lastEntry.generalTime, currentTime))
        }
        frameCount.incrementAndGet()
    }

    private fun stopIfRecordingTooLong() {
        // A missing value, or one outside Dimens' minimum and maximum, falls back to the default.
        var maxRecordDuration: Long? = SdkPreferences.getOptions()?.maxRecordDuration?.toLong()

        if (maxRecordDuration == null || maxRecordDuration < Dimens.minRecordDurationMillis() || maxRecordDuration > Dimens.maxRecordDurationMillis()) {
            maxRecordDuration = Dimens.defaultRecordDurationMillis()
        }
        val currentTime = System.currentTimeMillis()
        // Crossing the limit queues a forced new batch, which closes this record and starts the
        // next one.
        if (currentTime - startTime.get() > maxRecordDuration) {
            startNewRecordingAsync(true)
        }
    }

    private fun sendSessionUrlToCrashlytics() {
        // Runs after every stored frame. The call is made by reflection, so the crash library is
        // needed only at runtime, and any failure, including a missing class, is only logged.
        if (SdkPreferences.isCrashlyticsEnabled()
            && SdkPreferences.getSdkInitResponse()?.playUrl != null
        ) {
            try {
                Class.forName("com.crashlytics.android.Crashlytics")
                    .getMethod("setString", String::class.java, String::class.java)
                    .invoke(null, "Capturely session URL: ", SdkPreferences.getSdkInitResponse()!!.playUrl)
            } catch (e: Exception) {
                ErrorLogger.logException(-1, TAG, e)
            }

        }
    }

    private fun markRecordingOrder(sessionKey: String, recordingOrder: Int) {
        sessionUploader.uploadRecordingSession(sessionKey, false, recordingOrder.toString())
    }

    private fun writeConfiguration(sessionKey: String) {
        var params = ""
        // The list is copied and then replaced, under the lock that adds take, so new frames go
        // into a fresh list while the copy is written.
        val batchesToWrite = synchronized(lock) { ArrayList<VideoFrameEntry>(batches).also { batches = ArrayList<VideoFrameEntry>() } }
        for (entry in batchesToWrite) {
            // Durations are written in seconds, so 150 ms becomes 0.15.
            var duration = (entry.duration.toFloat() / 1000.0f).toString()
            // Each entry adds two lines, for example fileName '3.jpg' followed by duration 0.15.
            params += ("\nfileName '" + entry.fileName
                    + "'\n" + "duration " + duration + " \n")
        }

        // The record counter minus one is the record index, the same value
        // stopVideoCaptureAndCreateVideo passes to the render task.
        val counter = sessionHandler.getMemoryCachedSession(sessionKey).recordCounter - 1
        FileStorage.writeToFile(params, FileStorage.getVideoConfigFile(true, sessionKey, counter))
        FileStorage.writeToFile(
            JsonConverter.getInstance().toJson(batchesToWrite),
            FileStorage.getVideoJsonFile(true, sessionKey, counter)
        )
    }

    /**
     * There is one slot per view root, null when no window is found, so the indexes line up with
     * viewRoots and with the flag array.
     */
    private fun getViewRootWindows(viewRoots: List<ViewRoot>): List<Window?> {
        val result = ArrayList<Window?>()
        for (viewRoot in viewRoots) {
            WindowUtils.getWindow(viewRoot.view)?.let {
                result.add(it)
            } ?: result.add(null)
        }
        return result
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun windowsRecentlyUpdated(windows: List<Window?>): BooleanArray {
        val currentTime = System.currentTimeMillis()
        val result = ArrayList<Boolean>(windows.size)
        windows.forEachIndexed { _, w ->
            val lastUpdateTime = FrameRateMonitor.getLastFrameTime(w)

            // A window with no recorded frame time counts as updated; otherwise one drawn 2999 ms
            // ago counts as updated and one drawn 3000 ms ago does not.
            result.add(lastUpdateTime == null || currentTime - lastUpdateTime < WINDOW_RECENT_MILLIS)
        }
        return result.toBooleanArray()
    }

    /**
     * Only the name is stored; whether to start a batch is decided later, in startNewRecording.
     */
    fun setScreenName(screenName: String) {
        this.screenName.set(screenName)
    }

    fun hasActiveCaptures(): Boolean {
        return activeCaptures.get() != 0
    }

    /**
     * The caller does not wait; the lock inside startNewRecording keeps concurrent runs from
     * overlapping.
     */
    fun startNewRecordingAsync(forceNewBatch: Boolean) {
        recordingExecutor.execute(object : Runnable {
            override fun run() {
                startNewRecording(forceNewBatch)
            }
        })
    }

    fun startNewRecording(forceNewBatch: Boolean) {
        synchronized(lock) {
            Logger.log(Log.INFO, TAG, "startNewRecording(): currentRecordedScreen=[${currentScreenName.get()}] screenName=[${screenName.get()}]")
            // The first call only stamps the start time and then always sets up a batch. While
            // frames are being captured, later calls within minBatchDurationMillis of the start, or
            // for the same screen without forcing, keep the current batch and only update the
            // screen name.
            if (startTime.get() == 0L) {
                startTime.set(System.currentTimeMillis())
            } else if (capturing.get() && (System.currentTimeMillis() - startTime.get() < Dimens.minBatchDurationMillis()
                        || (!forceNewBatch && currentScreenName.get() == screenName.get()))) {
                keepSameBatch(screenName.get())
                return
            }
            // This point is reached on the first call, when capture is off, or when the minimum
            // time has passed and either the screen changed or a batch is forced.
            setupNewBatch(screenName.get(), forceNewBatch)
            captureVideoSequenceIfPossible()
        }
    }

    fun cancelVideoCapture() {
        Logger.log(Log.INFO, TAG, "cancelVideoCapture()")
        if (!captureExecutor.isShutdown) {
            // shutdownNow interrupts ticks that are running, and cancelling each future also stops
            // any later runs.
            captureExecutor.shutdownNow()
            captureFutures.forEach { future ->
                future.cancel(true)
            }
            activeCaptures.set(0)
            captureFutures = ArrayList<Future<*>>()
        }
        capturing.set(false)
        // The next record's frames are numbered from 0 again.
        frameCount.set(0)
        // The start time is reset rather than zeroed; capture being off, the next startNewRecording
        // sets up a batch and captures again even within the minimum batch duration.
        startTime.set(System.currentTimeMillis())
    }

    fun deleteSessionFiles(sessionKey: String) {
        // Removes the whole session's video directory.
        FileStorage.deleteFile(FileStorage.getVideoDir(true, false, sessionKey))
    }

    fun deleteRecordingFiles(sessionKey: String, recordingOrder: Int) {
        // Removes only the directory of this record order.
        FileStorage.deleteFile(FileStorage.getVideoDir(true, false, sessionKey, recordingOrder.toString()))
    }

    fun scheduleRender(sessionKey: String, handlingCachedSession: Boolean, recordingOrder: Int) {
        taskQueueHandler.addRenderTask(sessionKey, handlingCachedSession, recordingOrder)
    }

    fun stopVideoCaptureAndCreateVideo(handleCrash: Boolean, sessionKey: String, isFinal: Boolean) {
        Logger.log(Log.INFO, TAG, "stopVideoCaptureAndCreateVideo(): handleCrash=[%b] sessionKey=[%s] isFinal=[%b]".format(handleCrash, sessionKey, isFinal))
        // Capture is stopped before anything is saved or written.
        cancelVideoCapture()
        if (sessionHandler.getMemoryCachedSession(sessionKey).isRecordingEnabled()) {
            if (!isFinal) {
                // The tracker is flushed here only for stops that are not final.
                tracker.flush(isFinal, handleCrash, sessionKey)
            }
            Logger.log(Log.INFO, TAG, "stopVideoCaptureAndCreateVideo(): going to save record")
            val sessionSettings = sessionHandler.getMemoryCachedSession(sessionKey)
            // If the display size is unknown, each axis falls back to 0.
            val x = screenLifecycleHandler.displaySize?.x?.toFloat() ?: 0f
            val y = screenLifecycleHandler.displaySize?.y?.toFloat() ?: 0f
            sessionSettings.saveSession(isFinal, x, y)
            Logger.log(Log.INFO, TAG, "stopVideoCaptureAndCreateVideo(): going to write configuration")
            writeConfiguration(sessionKey)
            // During crash handling the record is saved and written, but no render task is queued
            // here.
            if (!handleCrash) {
                taskQueueHandler.addRenderTask(sessionKey, false, sessionHandler.getMemoryCachedSession(sessionKey).recordCounter - 1)
            }
        } else {
            // A session that doesn't record keeps no video files.
            deleteSessionFiles(sessionKey)
        }
    }

    fun onRenderFinished(sessionKey: String, renderSuccess: Boolean, recordingOrder: Int) {
        // A failed render deletes this record's files and the uploader's session files. A
        // successful one is uploaded if the order is enabled for recording; if the order is
        // analytics-only, the whole session's files are deleted; otherwise nothing happens.
        if (!renderSuccess) {
            deleteRecordingFiles(sessionKey, recordingOrder)
            sessionUploader.deleteSessionFiles(sessionKey)
        } else if (sessionHandler.getMemoryCachedSession(sessionKey).isRecordingOrderEnabled(recordingOrder)) {
            markRecordingOrder(sessionKey, recordingOrder)
        } else if (sessionHandler.getMemoryCachedSession(sessionKey).isAnalyticsOnlyOrder(recordingOrder)) {
            deleteSessionFiles(sessionKey)
            sessionUploader.deleteSessionFiles(sessionKey)
        }
    }
}
