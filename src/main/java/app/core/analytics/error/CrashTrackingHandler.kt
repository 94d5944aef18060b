package app.core.analytics.error

import android.util.Log
import app.capture.overlay.ActivityNameResolver
import app.core.services.ServiceLocator
import app.core.util.ActivityProvider
import app.image.display.Logger
import org.json.JSONObject

/**
 * Records an uncaught exception as an error event and closes the session as "crash", then hands
 * the exception to the handler that was installed before.
 */
class CrashTrackingHandler {
    private val TAG = CrashTrackingHandler::class.java.simpleName

    fun start() {
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // A second start would chain the handler to itself.
        if (previousHandler is CrashHandler) return
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(previousHandler))
        Logger.log(-1, TAG, "Crash tracking started")
    }

    /**
     * Runs on whichever thread threw, which is not always the main thread.
     */
    private class CrashHandler(private val previousHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            try {
                // The screen name is empty when no current activity is known.
                val screenName = ActivityProvider.Current.activity?.let { ActivityNameResolver.resolveName(it) } ?: ""
                ServiceLocator.getEventTracker().trackCrash(Log.getStackTraceString(throwable), screenName, JSONObject())
                val recordingController = ServiceLocator.getRecordingController()
                // Only a live session is closed as "crash".
                if (recordingController.hasSession()) {
                    recordingController.closeSession("crash")
                }
            } finally {
                // The app's own handling (and the process end) must happen whatever tracking did.
                previousHandler?.uncaughtException(thread, throwable)
            }
        }
    }
}
