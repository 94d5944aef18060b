package app.image.display

import java.util.Locale

object TimeFormat {

    object Formatter {
        /**
         * Milliseconds as seconds with three decimals, e.g. 1500 gives "1.500"; used for both
         * epoch times and durations.
         */
        @JvmStatic
        fun formatTime(millis: Long): String = String.format(Locale.US, "%.3f", millis / 1000.0)
    }
}
