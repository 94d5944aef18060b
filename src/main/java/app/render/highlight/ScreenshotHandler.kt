/*
 * Entry point for turning a list of view roots into a frame bitmap. render checks its input and
 * raises a shared in-progress flag. It then delegates to the subclass's renderRoots and lowers the
 * flag in a finally block, so isRendering goes back to false even when rendering throws. The
 * Factory companion picks a handler through ServiceLocator from the internal rendering-mode
 * string, and a sensitive recording forces the no-rendering handler whatever the mode. Because the
 * flag lives in the companion, it is one value for every handler instance.
 */
package app.render.highlight

import android.graphics.Bitmap
import android.view.View
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

import app.capture.overlay.Size
import app.core.services.ServiceLocator
import app.image.display.SdkPreferences
import app.image.display.render.ViewRootsSize

/**
 * Base handler for screenshot rendering. It
 * defines way of how bitmap is rendered and what view
 * are added to resulting bitmap
 *
 */
abstract class ScreenshotHandler {

    /**
     * Renders bitmap from list of view roots
     */
    @Throws(Exception::class)
    fun render(viewRoots: List<ViewRootProvider.ViewRoot>, viewRootsSize: ViewRootsSize,
               optimalVideoSize: Size, rootViewsToDraw: BooleanArray,
               blacklistedViews: MutableList<WeakReference<View>>,
               whitelistedViews: MutableList<WeakReference<View>>,
               blacklistedClasses: List<Class<*>>): Bitmap {

        // The check runs before the flag is set, so an empty list throws without isRendering ever
        // reporting true.
        if (viewRoots.isEmpty()) {
            throw Exception("View roots cannot be empty!")
        }

        renderingInProgress.set(true)
        try {
            // The flag is true only while the subclass is drawing and scaling. The finally block
            // clears it on both return and exception.
            return renderRoots(viewRoots, viewRootsSize, optimalVideoSize, rootViewsToDraw,
                blacklistedViews, whitelistedViews, blacklistedClasses)
        } finally {
            renderingInProgress.set(false)
        }
    }

    /**
     * Renders roots to bitmap
     */
    abstract fun renderRoots(viewRoots: List<ViewRootProvider.ViewRoot>, viewRootsSize: ViewRootsSize,
                             optimalVideoSize: Size, rootViewsToDraw: BooleanArray,
                             blacklistedViews: List<WeakReference<View>>,
                             whitelistedViews: List<WeakReference<View>>,
                             blacklistedClasses: List<Class<*>>): Bitmap

    companion object Factory {
        /**
         * One flag shared by all handlers, read by isRendering from any thread through the
         * AtomicBoolean.
         */
        private val renderingInProgress = AtomicBoolean(false)

        /**
         * Creates handler based on internal rendering mode setting
         * @return screenshot handler depending on rendering mode setting
         */
        @Throws(Exception::class)
        fun createHandler(): ScreenshotHandler {
            val renderingMode = SdkPreferences.getInternalRenderingMode()
            // A null settings object or a null sensitive value both count as not sensitive.
            val isSensitive = SdkPreferences.getRecordingSettings()?.sensitive == true
            // The sensitive check comes first. For example, mode "wireframe" with sensitive true
            // still yields the no-rendering handler.
            return if (renderingMode == "no_rendering" || isSensitive) {
                ServiceLocator.getNoRenderingHandler()
            } else if (renderingMode == "native") {
                ServiceLocator.getNativeHandler()
            } else if (renderingMode == "blueprint") {
                ServiceLocator.getBlueprintHandler()
            } else if (renderingMode == "icon_blueprint") {
                ServiceLocator.getIconBlueprintHandler()
            } else if (renderingMode == "wireframe") {
                ServiceLocator.getWireframeHandler()
            } else {
                // Any mode string other than the five listed ends here, so callers must be ready
                // for this exception.
                throw Exception("Cannot obtain screenshot handler for \"$renderingMode\" rendering mode")
            }
        }

        fun isRendering(): Boolean {
            return renderingInProgress.get()
        }
    }
}
