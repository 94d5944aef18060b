package app.image.display

import android.util.Log

object ErrorLogger {

    /**
     * Logs the throwable with its stack trace at error level, under the same aspect filter as
     * Logger.
     */
    @JvmStatic
    fun logException(aspect: Int, tag: String, t: Throwable) {
        // The trace text includes every cause.
        Logger.write(Log.ERROR, aspect, tag, t.stackTraceToString())
    }

    /**
     * [format] takes one %s, filled with the formatted value.
     */
    @JvmStatic
    fun log(aspect: Int, tag: String, value: Any?, format: String) {
        // Example: format "size=%s" with a value gives "size=" plus LogFormatter's text for it.
        Logger.log(aspect, tag, String.format(format, LogFormatter.formatValue(value)))
    }
}
