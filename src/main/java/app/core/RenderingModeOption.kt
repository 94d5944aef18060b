package app.core

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * The wireframe variant used with the wireframe rendering mode.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class RenderingModeOption {

    companion object {
        /**
         * Same string as RenderingMode.WIREFRAME but a separate choice: it picks the variant, not
         * the mode.
         */
        const val WIREFRAME = "wireframe"
        const val BLUEPRINT = "blueprint"
        const val ICON_BLUEPRINT = "icon_blueprint"
    }

}
