/*
 * Integer orientation codes in a source-retained annotation's companion, with a
 * portrait-or-landscape reducer.
 */
package app.capture.orientation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.SOURCE)
annotation class Orientation {

    companion object {
        const val PORTRAIT = 0
        const val LANDSCAPE_90 = 1
        const val LANDSCAPE_270 = 3

        fun toSimpleOrientation(sessionOrientation: Int): Int {
            // Any non-zero code, such as 3, maps to 1.
            return if (sessionOrientation == PORTRAIT) PORTRAIT else LANDSCAPE_90
        }
    }

}
