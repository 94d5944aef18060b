/*
 * Records a finished network request into the recording session and the event tracker, but only
 * when the SDK options turn on network recording. Success and failure share one path and differ
 * only by a status string.
 */
package app.network.intercept

import analytics.event.tracking.EventTracker
import app.core.services.ServiceLocator
import app.image.display.Logger
import app.image.display.SdkPreferences
import app.recording.core.session.RecordingController

class NetworkInterceptor {

    /**
     * Resolved from the service locator on first access, which first happens inside trackRequest.
     */
    val sessionHandler: RecordingController by lazy { ServiceLocator.getRecordingController() }
    val tracker: EventTracker by lazy { ServiceLocator.getEventTracker() }

    /**
     * The same InterceptedRequest instance goes to the session first, then to the tracker.
     */
    private fun trackRequest(startTime: Long, duration: Long, status: String, requestData: RequestParser) {
        val capturedRequest = InterceptedRequest(startTime, duration, status, requestData)
        sessionHandler.logInterceptedRequest(capturedRequest)
        tracker.trackRequest(capturedRequest)
    }

    fun interceptSuccess(startTimestamp: Long, duration: Long, requestInfo: RequestParser) {
        // Null options count as disabled, so nothing is recorded until options exist.
        if (SdkPreferences.getOptions()?.recordNetwork == true) {
            trackRequest(startTimestamp, duration, "ok", requestInfo)
        } else {
            Logger.log(10, TAG, "Cannot intercept because recordNetwork != true")
        }
    }

    fun interceptError(start: Long, duration: Long, requestDetails: RequestParser) {
        // Same gate as interceptSuccess, but the status is "error".
        if (SdkPreferences.getOptions()?.recordNetwork == true) {
            trackRequest(start, duration, "error", requestDetails)
        } else {
            Logger.log(10, TAG, "Cannot intercept because recordNetwork != true")
        }
    }

    companion object {
        @JvmField
        val TAG: String = NetworkInterceptor::class.java.simpleName
    }
}
