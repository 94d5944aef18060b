/*
 * Sends check and init response lookups either to the cached-session manager or to the recording
 * controller, depending on the cachedSessionUpload flag. Both handlers are fetched from
 * ServiceLocator lazily on first use, not at construction.
 */
package app.session.manager

import api.request.CheckResponse
import api.request.InitResponse
import app.core.services.ServiceLocator
import app.recording.core.session.CachedSessionManager
import app.recording.core.session.RecordingController

abstract class SessionManager() {
    /**
     * Resolved on first access; later reads return that same instance.
     */
    val sessionHandler: RecordingController by lazy { ServiceLocator.getRecordingController() }
    val cacheHandler: CachedSessionManager by lazy { ServiceLocator.getCachedSessionManager() }

    fun getCheckResponse(cachedSessionUpload: Boolean): CheckResponse? =
        if (cachedSessionUpload) cacheHandler.getCheckResponse() else sessionHandler.getCheckResponse()

    /**
     * sessionName is used only on the controller path, and the cached branch ignores it.
     */
    fun getCheckResponseForSession(cachedSessionUpload: Boolean, sessionName: String): CheckResponse? =
        if (cachedSessionUpload) cacheHandler.getCheckResponse() else sessionHandler.getMemoryCachedSession(sessionName).getCheckResponse()

    /**
     * When not cached, this asks the controller for the live session's init response.
     */
    fun getInitResponse(cachedSessionUpload: Boolean, recordingOrder: String): InitResponse? =
        if (cachedSessionUpload) cacheHandler.getInitResponse(recordingOrder) else sessionHandler.getInitResponse(recordingOrder)

    /**
     * Like getInitResponse, but the non-cached branch reads the named memory-cached session rather
     * than asking the controller directly.
     */
    fun getInitResponseForSession(cachedSessionUpload: Boolean, recordingOrder: String, sessionName: String): InitResponse? =
        if (cachedSessionUpload) cacheHandler.getInitResponse(recordingOrder) else sessionHandler.getMemoryCachedSession(sessionName).getInitResponse(recordingOrder)
}
