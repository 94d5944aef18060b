package app.core

/**
 * Receives every log message whose aspect is enabled with setDebugAspects (aspect 0 always is).
 * Called on the thread that logs.
 */
interface LogListener {
    /**
     * [priority] is an android.util.Log level (Log.DEBUG, Log.WARN, ...).
     */
    fun onLog(aspect: Int, priority: Int, tag: String, message: String)
}
