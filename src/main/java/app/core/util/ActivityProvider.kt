package app.core.util

import android.app.Activity
import java.lang.ref.WeakReference

object ActivityProvider {

    /**
     * The activity resumed last, kept by ScreenLifecycleHandler. Held weakly, so a destroyed
     * activity can be collected; it then reads as null.
     */
    object Current {
        /**
         * Setting null drops the reference; reading never keeps the activity alive.
         */
        private var activityRef: WeakReference<Activity>? = null

        var activity: Activity?
            get() = activityRef?.get()
            set(value) {
                activityRef = value?.let { WeakReference(it) }
            }
    }
}
