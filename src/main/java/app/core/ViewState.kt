package app.core

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * A screen's state in trackView and the screen callbacks.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ViewState {

    companion object {
        /**
         * Logged as START on a fragment's resume and as STOP on a fragment's or an activity's
         * pause.
         */
        const val START = "start"
        const val STOP = "stop"
    }

}
