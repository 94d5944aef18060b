package app.core

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Which events are tracked: everything, everything but user interaction, or nothing.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class EventTrackingMode {

    /**
     * With SOURCE retention nothing checks a value at run time; these strings are what gets passed
     * and compared.
     */
    companion object {
        const val FULL_TRACKING = "full_tracking"
        const val IGNORE_USER_INTERACTION = "ignore_user_interaction"
        const val NO_TRACKING = "no_tracking"
    }

}
