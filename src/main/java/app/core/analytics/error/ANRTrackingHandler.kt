package app.core.analytics.error

import android.os.Handler
import android.os.Looper
import app.core.services.ServiceLocator
import app.image.display.Logger

/**
 * Main-thread watchdog: a daemon thread posts a tick to the main looper and, when the tick has not
 * run within [ANR_THRESHOLD_MILLIS], reports the main thread's stack as an ANR. One report per
 * blocked stretch: it waits for the main thread to answer again before watching anew.
 */
class ANRTrackingHandler {
    private val TAG = ANRTrackingHandler::class.java.simpleName

    private var watchdog: Thread? = null

    @Volatile
    private var tick: Long = 0

    fun start() {
        if (watchdog != null) return
        watchdog = Thread({ watch() }, "anr-watchdog").apply {
            // A daemon thread, so it never keeps the process alive.
            isDaemon = true
            start()
        }
        Logger.log(-1, TAG, "ANR tracking started")
    }

    private fun watch() {
        val mainHandler = Handler(Looper.getMainLooper())
        try {
            while (true) {
                // For example, with tick at 7 the watchdog expects 8 once the posted block has run
                // on the main thread.
                val expected = tick + 1
                // Written on the main thread and read here; @Volatile makes the write visible to
                // this thread.
                mainHandler.post { tick = expected }
                Thread.sleep(ANR_THRESHOLD_MILLIS)
                if (tick != expected) {
                    ServiceLocator.getEventTracker().trackAnr(mainThreadStack())
                    // Polls every 500 ms until the stalled tick runs, so one long block gives one
                    // report.
                    while (tick != expected) {
                        Thread.sleep(CHECK_INTERVAL_MILLIS)
                    }
                }
            }
        } catch (e: InterruptedException) {
            // Lets start() create a new watchdog once this one has ended.
            watchdog = null
        }
    }

    private fun mainThreadStack(): String =
        Looper.getMainLooper().thread.stackTrace.joinToString("\n") { "\tat $it" }

    companion object {
        /** The platform's input-dispatch ANR timeout. */
        const val ANR_THRESHOLD_MILLIS = 5000L
        const val CHECK_INTERVAL_MILLIS = 500L
    }
}
