/*
 * SOURCE retention keeps the check at compile time only; the values travel as plain strings.
 */
package app.core

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * What a tracked screen is.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ViewType {

    companion object {
        const val ACTIVITY = "activity"
        const val FRAGMENT = "fragment"
    }

}
