/*
 * Stands in for a real screenshot with a plain white frame. renderRoots ignores the roots, the
 * sizes and the view lists, and uses only optimalVideoSize. It returns a white ARGB_8888 bitmap
 * that is kept in cachedBitmap and reused for as long as the requested size stays the same.
 */
package app.render.highlight

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import java.lang.ref.WeakReference

import app.capture.overlay.Size
import app.image.display.render.ViewRootsSize

/**
 * This is blank bitmap screenshot rendered which basically returns
 * empty bitmap filled with white color
 *
 */
class BlankHandler : ScreenshotHandler() {
    var cachedBitmap : Bitmap? = null

    private fun obtainBitmap(size: Size) : Bitmap {
        // The cache is reused only when both width and height match. For example, two 720x1280
        // requests return the same instance, so callers share it, while a later 1080x1920 request
        // builds a new bitmap and replaces the cache.
        cachedBitmap = if (cachedBitmap != null && size.width == cachedBitmap?.width &&
                size.height == cachedBitmap?.height) {
            cachedBitmap
        } else  {
            createBlankBitmap(size)
        }
        return (cachedBitmap ?: createBlankBitmap(size))
    }

    private fun createBlankBitmap(size: Size) : Bitmap {
        val emptyBitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(emptyBitmap)
        canvas.drawColor(Color.WHITE)
        return emptyBitmap
    }

    override fun renderRoots(viewRoots: List<ViewRootProvider.ViewRoot>, viewRootsSize: ViewRootsSize, optimalVideoSize: Size, rootViewsToDraw: BooleanArray, blacklistedViews: List<WeakReference<View>>, whitelistedViews: List<WeakReference<View>>, blacklistedClasses: List<Class<*>>): Bitmap {
        return obtainBitmap(optimalVideoSize)
    }

}
