/*
 * Drives session start-up against the server: a check request, then an init request, plus identify
 * and referrer-update calls. requestCheck posts the check. On a response carrying a vid, it stores
 * the response, applies recording options and sends identify, and then requestInit builds and
 * posts the init. Every path is split by sendOfflineSession: a live session goes to
 * sessionHandler, and a cached offline upload goes to cacheHandler. On failure an offline upload
 * reports cacheHandler.onUploadError. A live session instead schedules a retry on the main looper
 * after DELAY_MS, and that retry re-checks session state before firing.
 */
package app.session.manager

import app.core.analytics.video.config.RecordingConfig
import app.core.api.CallbackWrapper
import app.core.services.ServiceLocator
import api.request.CheckRequest
import api.request.IdentifyRequest
import api.request.CheckResponse
import api.request.GeneralResponse
import api.request.InitRequest
import api.request.InitResponse
import api.request.UpdateRequest
import app.image.display.Logger
import app.image.display.RenderingModeGuard
import app.image.display.SdkPreferences
import app.network.model.Query
import app.recording.core.session.SessionInstance
import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit

/**
 * Controls the flow from the check request to the session init.
 */
class SessionStartController : SessionManager() {

    /**
     * Resolved from ServiceLocator on first use, so constructing the controller does no lookup.
     */
    private val restHandler by lazy { ServiceLocator.getRestHandler() }

    /**
     * requestInit runs last, after the response is saved and routed, because buildInitRequest
     * returns null and sends nothing when no check response is available.
     */
    private fun onCheckSuccess(sendOfflineSession: Boolean, response: CheckResponse) {
        SdkPreferences.saveCheckResponse(response)
        RecordingConfig.applyOptions(response.options)
        RenderingModeGuard.resetRestrictedRenderingMode(response.options.canSwitchRenderingMode)
        sendIdentifyRequest()
        if (!sendOfflineSession) {
            sessionHandler.handleCheckResponse(response)
            // With the vid known, sessions left on disk by earlier runs are uploaded; only the
            // first call scans for them.
            cacheHandler.checkCachedSessions()
        } else {
            cacheHandler.handleCheckResponse(response)
        }
        requestInit(sendOfflineSession)
    }

    /**
     * An offline upload is handed back to the cache handler with no retry; only a live session
     * gets the delayed fallback.
     */
    private fun onCheckFailed(sendOfflineSession: Boolean) {
        Logger.log(-1, TAG, "Check rest call failed and trying to fallback!")
        if (sendOfflineSession) {
            cacheHandler.onUploadError()
            return
        }
        // Fallback applies only to a live session, and it is skipped once the current record's
        // init response has arrived, so retries do not pile up.
        sessionHandler.currentSession ?: return
        if (!sessionHandler.hasCurrentInitResponse()) {
            runDelayed(createCheckFallback())
        }
    }

    /**
     * Runs DELAY_MS later, so it re-reads session state: if the session is gone or an init
     * response arrived meanwhile, it does nothing. Otherwise it asks sessionHandler for init of
     * order "0", the same order requestInit uses.
     */
    private fun createCheckFallback(): Runnable = Runnable {
        sessionHandler.currentSession ?: return@Runnable
        if (sessionHandler.hasCurrentInitResponse().not()) {
            sessionHandler.requestInitForOrder("0")
        }
    }

    /**
     * Used when the check gives no vid and recording is not allowed. The response is stored and
     * handed on, but no identify or init follows.
     */
    private fun routeResponseBody(body: CheckResponse, sendOfflineSession: Boolean) {
        SdkPreferences.saveCheckResponse(body)
        if (!sendOfflineSession) {
            sessionHandler.handleCheckResponse(body)
        } else {
            cacheHandler.handleCheckResponse(body)
        }
    }

    /**
     * lastSid is the sid that was sent in the request query. A different returned sid is only
     * logged, and the returned body is used as is. Only a live session persists the init response
     * in SdkPreferences.
     */
    private fun onInitResponse(sendOfflineSession: Boolean, recordOrder: String, body: InitResponse, lastSid: String?) {
        if (lastSid != body.sid) {
            Logger.log(1, TAG, StringBuilder("Server returned different SID: lastSid=[").append(lastSid ?: "null").append("] newSid=[").append(body.sid).append(']').toString())
        }
        if (!sendOfflineSession) {
            SdkPreferences.saveSdkInitResponse(body)
            sessionHandler.handleInitResponse(body, recordOrder)
        } else {
            cacheHandler.handleInitResponse(body, recordOrder)
        }
    }

    private fun onInitFailed(sendOfflineSession: Boolean, recordOrder: String) {
        Logger.log(-1, TAG, "Init rest call failed and trying to fallback!")
        if (sendOfflineSession) {
            cacheHandler.onUploadError()
            return
        }
        sessionHandler.currentSession ?: return
        if (sessionHandler.hasCurrentInitResponse().not()) {
            // Unlike the check fallback, this retry keeps the recordOrder that failed.
            runDelayed(createInitFallback(recordOrder))
        }
    }

    private fun createInitFallback(recordOrder: String): Runnable = Runnable {
        sessionHandler.currentSession ?: return@Runnable
        if (sessionHandler.hasCurrentInitResponse().not()) {
            sessionHandler.requestInitForOrder(recordOrder)
        }
    }

    private fun runDelayed(action: Runnable) {
        // Posted to the main looper, so this may run on any thread.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(action, DELAY_MS)
    }

    /**
     * Returns null, sending nothing, when there is no check response or no stored vid. For a live
     * session the sid comes from the last known sid, else from the saved init response. For
     * example, with neither present, the sid query carries an empty string.
     */
    private fun buildInitRequest(sendOfflineSession: Boolean): Pair<InitRequest, List<Query>>? {
        val checkResponse = getCheckResponse(sendOfflineSession) ?: return null
        val sid = if (sendOfflineSession) {
            cacheHandler.getSessionId()
        } else {
            sessionHandler.getLastSid() ?: SdkPreferences.getSdkInitResponse()?.sid
        }
        val apiKey = SdkPreferences.getSettingKey()
        val visitorId = SdkPreferences.getSettingVid() ?: return null
        val targetHost = checkResponse.recording?.writerHost
        val request = InitRequest(apiKey, visitorId, targetHost)
        val queryList = mutableListOf<Query>()
        queryList.add(Query("lookup", "find"))
        queryList.add(Query("sid", sid ?: ""))
        return request to queryList
    }

    /**
     * Sends check request and starts session init to the write server.
     */
    fun requestCheck(sendOfflineSession: Boolean) {
        val request = CheckRequest(
            SdkPreferences.getSettingKey(),
            SdkPreferences.getSettingVid(),
            SdkPreferences.getSessionCustomUserId(),
            SdkPreferences.getSessionCustomUserProps()
        )
        val callback = CallbackWrapper(object : CallbackWrapper.Callback<CheckResponse> {
            override fun onSuccess(body: CheckResponse) {
                // Three outcomes. No vid with recording disallowed is treated as a final answer.
                // No vid while recording is allowed is treated as a failure and may retry. Any vid
                // continues to identify and init.
                if (body.vid == null && body.isRecordingAllowed().not()) {
                    routeResponseBody(body, sendOfflineSession)
                } else if (body.vid == null) {
                    onCheckFailed(sendOfflineSession)
                } else {
                    onCheckSuccess(sendOfflineSession, body)
                }
            }

            override fun onFailure() {
                onCheckFailed(sendOfflineSession)
            }
        })
        restHandler.postCheck(request, callback)
    }

    fun requestInit(sendOfflineSession: Boolean) {
        requestInitWithOrder(sendOfflineSession, "0")
    }

    /**
     * Starts a new init for given order.
     */
    fun requestInitWithOrder(sendOfflineSession: Boolean, recordOrder: String) {
        val requestPair = buildInitRequest(sendOfflineSession) ?: return
        val callback = CallbackWrapper(object : CallbackWrapper.Callback<InitResponse> {
            override fun onSuccess(body: InitResponse) {
                // A reply lacking rid or sid counts as a failed init, so it takes the same
                // fallback path as a transport error.
                if (body.rid == null || body.sid == null) {
                    onInitFailed(sendOfflineSession, recordOrder)
                    return
                }
                // Reads back the sid sent with this request, which is the empty string when none
                // was known.
                val lastSid = requestPair.second.find { it.name == "sid" }?.value
                onInitResponse(sendOfflineSession, recordOrder, body, lastSid)
            }

            override fun onFailure() {
                // Init transport failures retry the requested order after the fallback delay.
                onInitFailed(sendOfflineSession, recordOrder)
            }
        })
        restHandler.postInit(requestPair.first, requestPair.second, callback)
    }

    /**
     * Sets both flags on success. Failure changes nothing, so isIdentifyAlreadyDone stays false
     * and a later sendIdentifyRequest tries again.
     */
    class IdentifyCallback : CallbackWrapper.Callback<GeneralResponse> {

        override fun onSuccess(body: GeneralResponse) {
            SdkPreferences.setIdentifyAlreadyDone(true)
            SdkPreferences.setIdentifySent(true)
        }

        override fun onFailure() {
        }
    }

    private fun shouldSkipIdentify(): Boolean {
        // Consent must have api exactly true; a null consent or a null api value also skips.
        return SdkPreferences.getSettingVid().isNullOrEmpty() ||
                SdkPreferences.getSessionCustomUserId().isNullOrEmpty() ||
                SdkPreferences.isIdentifyAlreadyDone() ||
                SdkPreferences.getConsent()?.api != true
    }

    fun sendIdentifyRequest() {
        if (shouldSkipIdentify()) return
        // The vid read here was checked non-empty by shouldSkipIdentify just before.
        val request = IdentifyRequest(
            SdkPreferences.getSettingVid()!!,
            SdkPreferences.getSessionCustomUserId(),
            SdkPreferences.getSessionCustomUserProps()
        )
        val callback = CallbackWrapper(IdentifyCallback())
        restHandler.postIdentify(request, callback)
    }

    /**
     * Clearing the force flag on success makes requestSessionUpdate a no-op until the flag is set
     * again. On failure the flag stays set, so the next call resends.
     */
    class UpdateCallback : CallbackWrapper.Callback<GeneralResponse> {
        override fun onSuccess(body: GeneralResponse) {
            SdkPreferences.setReferrerUpdateForce(false)
        }

        override fun onFailure() {
        }
    }

    /**
     * Requests a session origin update.
     */
    fun requestSessionUpdate() {
        val session = sessionHandler.currentSession
        if (isSessionInvalid(session)) return
        val request = buildUpdateRequest(session) ?: return
        val callback = CallbackWrapper(UpdateCallback())
        restHandler.postUpdate(request, callback)
    }

    /**
     * True means nothing is sent. The update goes out only while the referrer-update force flag is
     * set and a session with a check response exists.
     */
    private fun isSessionInvalid(session: SessionInstance?): Boolean {
        return !SdkPreferences.isReferrerUpdateForce()
                || session == null
                || session.checkResponse == null
    }

    private fun buildUpdateRequest(session: SessionInstance): UpdateRequest? {
        val sid = session.sessionId
        val vid = session.checkResponse.vid
        // Both ids must be non-empty; otherwise the update is dropped without any request.
        if (sid.isNullOrEmpty() || vid.isNullOrEmpty()) return null
        return UpdateRequest(
            vid = vid,
            sid = sid,
            refererValue = SdkPreferences.getReferrerValue(),
            refererSource = SdkPreferences.getReferrerSource()
        )
    }

    companion object {
        private val TAG = SessionStartController::class.java.simpleName
        /**
         * Delay before a fallback retry: 4 seconds, which is 4000 ms.
         */
        private val DELAY_MS = TimeUnit.SECONDS.toMillis(4)
    }
}
