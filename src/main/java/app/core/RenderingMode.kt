/*
 * Source-only string constants: parameters marked with this annotation take one of these three
 * values, and the mark is gone at run time.
 */
package app.core

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * How recorded frames are drawn.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class RenderingMode {

    companion object {
        const val NATIVE = "native"
        const val WIREFRAME = "wireframe"
        const val NO_RENDERING = "no_rendering"
    }

}
