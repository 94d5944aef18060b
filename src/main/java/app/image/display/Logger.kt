package app.image.display

import android.util.Log
import app.core.LogListener

/**
 * Every message carries a debug aspect. It goes to android.util.Log and to the log listener only
 * when its aspect is enabled in [settings]; aspect 0 (messages meant for the host app) always is.
 */
object Logger {

    @JvmField
    val settings = Settings()

    @JvmStatic
    fun log(aspect: Int, tag: String, msg: String) = write(Log.DEBUG, aspect, tag, msg)

    @JvmStatic
    fun logRaw(aspect: Int, tag: String, msg: String) = write(Log.DEBUG, aspect, tag, msg)

    @JvmStatic
    fun trace(aspect: Int, tag: String, msg: String) = write(Log.VERBOSE, aspect, tag, msg)

    @JvmStatic
    fun info(aspect: Int, tag: String, msg: String) = write(Log.INFO, aspect, tag, msg)

    @JvmStatic
    fun warn(aspect: Int, tag: String, msg: String) = write(Log.WARN, aspect, tag, msg)

    @JvmStatic
    fun e(aspect: Int, tag: String, msg: String) = write(Log.ERROR, aspect, tag, msg)

    internal fun write(priority: Int, aspect: Int, tag: String, msg: String) {
        // The aspect is checked first, so a disabled message reaches neither Log nor the listener.
        if (!settings.isEnabled(aspect)) return
        Log.println(priority, tag, msg)
        // The listener is read once here, so clearing it on another thread cannot make this call
        // fail.
        settings.listener?.onLog(aspect, priority, tag, msg)
    }

    class Settings {
        @Volatile
        private var aspects: Set<Int> = emptySet()

        @Volatile
        internal var listener: LogListener? = null
            private set

        /**
         * Replaces the enabled aspects; 0 stays enabled whatever the list holds.
         */
        fun setDebugAspects(debugAspects: List<Int>) {
            // toSet copies, so later changes to the caller's list have no effect. The set is
            // swapped whole, so a reader on another thread sees either the old set or the new one.
            aspects = debugAspects.toSet()
        }

        fun setLogListener(logListener: LogListener?) {
            listener = logListener
        }

        fun isEnabled(aspect: Int): Boolean = aspect == 0 || aspects.contains(aspect)
    }
}
