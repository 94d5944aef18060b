/*
 * Uploads finished session recordings (video file, record JSON, duration) as multipart posts and
 * analytics event batches as event posts, both for live sessions and for sessions cached from
 * earlier runs. Each upload entry point runs the same steps: check the network policy, build a
 * bundle from files on disk plus the check and init responses read through the parent class,
 * request a session update, then post through the rest handler. The response callbacks delete
 * uploaded files and, for cached uploads, report back to the inherited cacheHandler. The
 * cachedSessionUpload flag picks the branch at every one of these steps.
 */
package app.session.manager

import app.core.api.CallbackWrapper
import app.core.api.RestHandler
import app.core.api.Server
import app.core.api.UrlBuilder
import app.network.model.multipart.FilePart
import app.network.model.multipart.MultipartPart
import app.network.model.multipart.TextPart
import app.core.services.ServiceLocator
import android.os.Handler
import android.os.Looper
import api.request.EventsRequest
import api.request.GeneralResponse
import app.analytics.event.Event
import app.image.display.FileStorage
import app.image.display.Logger
import app.image.display.NetworkUtils
import app.image.display.SdkPreferences
import app.network.model.Query
import app.replay.session.events.RecordData
import java.io.File
import org.json.JSONObject

class SessionUploader : SessionManager() {
    /**
     * The three services are fetched from ServiceLocator on first use, not when the uploader is
     * constructed.
     */
    private val server: Server by lazy {
        ServiceLocator.getServer()
    }
    private val sessionStartController: SessionStartController by lazy {
        ServiceLocator.getSessionStartController()
    }
    private val restHandler: RestHandler by lazy {
        ServiceLocator.getRestHandler()
    }

    /**
     * Each subclass marks which build step failed. Callers catch Exception, so all of them lead to
     * the same cleanup.
     */
    abstract class UploadException : Exception()
    class MissingFileException : UploadException()
    class InvalidDurationException : UploadException()
    class MissingIdException : UploadException()

    /**
     * Holds everything postMultipart needs, so a bundle is only made once every part and query
     * could be built.
     */
    data class RecordingDataBundle(
        val url: String,
        val parts: List<MultipartPart>,
        val queries: List<Query>,
    )

    data class EventsBatchBundle(
        val url: String,
        val events: List<Event>,
        val queries: List<Query>,
    )

    /**
     * Deletes the whole session folder only when neither the session's recording folder nor its
     * video folder still exists. If either is present, nothing is removed.
     */
    fun deleteSessionFiles(sessionName: String) {
        if (!FileStorage.exists(FileStorage.recordingFolder(true, false, sessionName))
            && !FileStorage.exists(FileStorage.getVideoDir(true, false, sessionName))
        ) {
            val sessionFolder = FileStorage.sessionFolder(true, false, sessionName)
            FileStorage.deleteFile(sessionFolder)
        }
    }

    fun uploadRecordingSession(sessionName: String, cachedSessionUpload: Boolean, recordingOrder: String) {
        if (shouldSkipUpload(cachedSessionUpload)) {
            return
        }
        val bundle = try {
            buildRecordingBundle(cachedSessionUpload, sessionName, recordingOrder)
        } catch (e: Exception) {
            // Any build failure, including unchecked ones such as a malformed record JSON, ends
            // here. Live sessions lose their files, while a cached session's data is deleted and
            // the next cached session is taken.
            cleanUpSession(cachedSessionUpload, sessionName)
            return
        }
        // The session update is requested only after the bundle builds, so a failed build never
        // reaches the server.
        sessionStartController.requestSessionUpdate()
        restHandler.postMultipart(bundle.url, bundle.parts, bundle.queries, object : RestHandler.ResponseCallback<Void?> {
            override fun onResponse(responseCode: Int, body: Void?) {
                // The upload callback may run off the main thread, so file cleanup is posted to the
                // main looper.
                Handler(Looper.getMainLooper()).post { processRecordingSession(sessionName, cachedSessionUpload, recordingOrder) }
            }

            // Live sessions keep their files on error, and only cached uploads report the failure.
            override fun onError(exception: Exception) {
                finishCachedUpload(cachedSessionUpload)
            }
        })
    }

    private fun cleanUpSession(cachedSessionUpload: Boolean, sessionName: String) {
        if (!cachedSessionUpload) {
            deleteSessionFiles(sessionName)
        } else {
            // The true argument is passed only on this build-failure path. The success path in
            // processRecordingSession passes false.
            cacheHandler.onRecordingUploaded(true)
        }
    }

    /**
     * Checks run in order: record file, duration, check and init responses, then the rid and vid
     * queries. The first missing piece throws. A null recording field fails at the !! with a
     * NullPointerException, which the caller's catch also handles.
     */
    @Throws(MissingFileException::class, InvalidDurationException::class, MissingIdException::class)
    private fun buildRecordingBundle(
        cachedSessionUpload: Boolean,
        sessionName: String,
        recordingOrder: String,
    ): RecordingDataBundle {
        val recordString = readSessionFile(sessionName, recordingOrder)
        val durationMillis = readDuration(sessionName, recordingOrder)

        val checkResponse = getCheckResponseForSession(cachedSessionUpload, sessionName)
        val initResponse = getInitResponseForSession(cachedSessionUpload, recordingOrder, sessionName)
        if (checkResponse == null || initResponse == null) {
            throw MissingIdException()
        }

        val urlString = UrlBuilder.buildRecordingUrl(checkResponse.recording!!.writerHost)
        // The raw record JSON is sent twice: once unchanged as event_data, and once parsed into
        // RecordData and re-serialized as record_data.
        val parts = listOf(
            buildVideoPart(sessionName, recordingOrder),
            buildEventPart(recordString),
            buildRecordPart(recordingOrder, recordString),
        )
        val queries = listOf(
            Query("group", checkResponse.options.storeGroup),
            Query("rid", initResponse.rid ?: throw MissingIdException()),
            Query("vid", checkResponse.vid ?: throw MissingIdException()),
            Query("serverHost", server.host),
            Query("duration", durationMillis),
        )
        return RecordingDataBundle(urlString, parts, queries)
    }

    private fun shouldSkipUpload(cachedSessionUpload: Boolean): Boolean {
        val netOptions = SdkPreferences.getOptions()
        // Upload is allowed when the options permit mobile data or Wi-Fi is connected. Missing
        // options count as no mobile data, so with null options and no Wi-Fi the upload is
        // skipped.
        if (!(netOptions?.mobileData ?: false || NetworkUtils.isWifiConnected())) {
            Logger.log(-1, TAG, "Cannot upload recording data -> no WIFI && mobile not allowed")
            if (cachedSessionUpload) {
                cacheHandler.onUploadError()
            }
            return true
        }
        return false
    }

    @Throws(MissingFileException::class)
    private fun readSessionFile(sessionName: String, recordingOrder: String): String {
        return FileStorage.readFile(FileStorage.recordFile(false, sessionName, recordingOrder)) ?: throw MissingFileException()
    }

    @Throws(InvalidDurationException::class)
    private fun readDuration(sessionName: String, recordingOrder: String): Long {
        // A missing or empty file throws InvalidDurationException. Text such as "1500\n" is
        // trimmed to 1500, while non-numeric text throws NumberFormatException instead.
        val durationStr = FileStorage.readFile(FileStorage.durationFile(false, sessionName, recordingOrder))
        if (durationStr.isNullOrEmpty()) {
            throw InvalidDurationException()
        }
        return durationStr.trim().toLong()
    }

    private fun buildEventPart(recordJson: String): TextPart = TextPart("event_data", recordJson)

    /**
     * The video file is not checked here. A missing file only surfaces when the multipart body is
     * written.
     */
    private fun buildVideoPart(sessionName: String, recordingOrder: String): FilePart = FilePart("video_data", FileStorage.getVideoFile(false, sessionName, recordingOrder))

    private fun buildRecordPart(recordingOrder: String, recordJson: String): TextPart {
        val recordData = RecordData.fromRecordJSON(recordingOrder, JSONObject(recordJson))
        return TextPart("record_data", recordData.toJson().toString())
    }

    /**
     * Unlike cleanUpSession, an error leaves the session's files in place for a later retry.
     */
    private fun finishCachedUpload(cachedSessionUpload: Boolean) {
        if (cachedSessionUpload) {
            cacheHandler.onUploadError()
        }
    }

    private fun processRecordingSession(sessionName: String, cachedSessionUpload: Boolean, recordingOrder: String) {
        // The video and record folders are deleted before the session-level check, so
        // deleteSessionFiles can then find the video folder gone.
        val videoFolder = FileStorage.getVideoDir(true, false, sessionName, recordingOrder)
        val recordFolder = FileStorage.recordingFolder(true, false, sessionName, recordingOrder)
        FileStorage.deleteFile(videoFolder)
        FileStorage.deleteFile(recordFolder)

        // The path is logged after the folder was deleted, so it shows which folder was removed.
        Logger.log(-1, TAG, "videoFolderPath=[${videoFolder.path}]")

        // Live sessions also try to remove the session folder, which succeeds once no other
        // recording or video folder remains.
        if (!cachedSessionUpload) {
            deleteSessionFiles(sessionName)
            // Sessions left by earlier runs are looked for only when a vid setting exists.
            if (SdkPreferences.getSettingVid() != null) {
                cacheHandler.checkCachedSessions()
            }
        } else {
            // A successful cached upload goes on to the session's next video.
            cacheHandler.onRecordingUploaded(false)
        }
    }

    // EVENTS

    fun uploadEventsBatch(
        batchPath: File?,
        filesToBeDeleted: Array<File>?,
        eventsRequest: EventsRequest,
        cachedSessionUpload: Boolean,
        recordingOrder: String,
    ) {
        // Events follow the same skip, build and post steps as recordings. When batchPath is
        // given, it is the file removed after upload. Otherwise a live upload removes
        // filesToBeDeleted.
        if (shouldSkipUpload(cachedSessionUpload)) {
            return
        }
        val bundle = try {
            buildEventsBundle(eventsRequest, cachedSessionUpload, recordingOrder)
        } catch (e: Exception) {
            // A build failure deletes the batch and calls onAnalyticsUploaded for cached and live
            // uploads alike.
            deleteBatch(batchPath)
            return
        }
        sessionStartController.requestSessionUpdate()
        restHandler.postEvents(bundle.url, bundle.events, bundle.queries, CallbackWrapper(object : CallbackWrapper.Callback<GeneralResponse> {
            override fun onSuccess(body: GeneralResponse) {
                handleEventsUploadResponse(cachedSessionUpload, batchPath, filesToBeDeleted)
            }

            override fun onFailure() {
                handleEventsUploadFailure(cachedSessionUpload)
            }
        }))
    }

    /**
     * Unlike the recording bundle, the responses are looked up without a session name. rid, sid
     * and vid must be present, while key and group are passed through unchecked.
     */
    @Throws(MissingIdException::class)
    private fun buildEventsBundle(eventsRequest: EventsRequest, cachedSessionUpload: Boolean, recordingOrder: String): EventsBatchBundle {
        val checkResponse = getCheckResponse(cachedSessionUpload)
        val initResponse = getInitResponse(cachedSessionUpload, recordingOrder)
        if (checkResponse == null || initResponse == null) {
            throw MissingIdException()
        }
        val urlEvents = UrlBuilder.buildEventsUrl(checkResponse.analytics!!.writerHost)
        val events = eventsRequest.events
        val queries = listOf(
            Query("rid", initResponse.rid ?: throw MissingIdException()),
            Query("sid", initResponse.sid ?: throw MissingIdException()),
            Query("vid", checkResponse.vid ?: throw MissingIdException()),
            Query("key", SdkPreferences.getSettingKey()),
            Query("group", checkResponse.options.storeGroup),
        )
        return EventsBatchBundle(urlEvents, events, queries)
    }

    /**
     * A cached upload with a null batchPath deletes nothing, because filesToBeDeleted is only used
     * on the live branch.
     */
    private fun handleEventsUploadResponse(cachedSessionUpload: Boolean, batchPath: File?, filesToBeDeleted: Array<File>?) {
        if (cachedSessionUpload) {
            if (batchPath != null) {
                FileStorage.deleteFile(batchPath)
            }
            cacheHandler.onAnalyticsUploaded()
        } else {
            Logger.log(-1, TAG, "Upload events batch response batchPath=[$batchPath]")
            if (batchPath != null) {
                FileStorage.deleteFile(batchPath)
            } else {
                FileStorage.deleteFiles(filesToBeDeleted)
            }
        }
    }

    /**
     * No files are deleted on failure, so the batch stays on disk for a later attempt.
     */
    private fun handleEventsUploadFailure(cachedSessionUpload: Boolean) {
        Logger.warn(-1, TAG, "Upload events batch rest call failed -> fallback")
        if (cachedSessionUpload) {
            cacheHandler.onUploadError()
        }
    }

    /**
     * Delete errors are swallowed so that onAnalyticsUploaded still runs and the cached upload
     * chain keeps going.
     */
    private fun deleteBatch(batchPath: File?) {
        try {
            if (batchPath != null) {
                FileStorage.deleteFile(batchPath)
            }
        } catch (ignored: Exception) {
            // a failed delete is ignored
        }
        cacheHandler.onAnalyticsUploaded()
    }

    companion object {
        /**
         * The tag is the class's simple name, SessionUploader, and is used for every log line
         * here.
         */
        private val TAG = SessionUploader::class.java.simpleName
    }
}
