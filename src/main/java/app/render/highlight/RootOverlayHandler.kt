package app.render.highlight

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.lang.ref.WeakReference

import app.capture.overlay.SensitiveViewMasker
import app.capture.overlay.Size
import app.drawable.ViewDecorations
import app.drawable.WindowDimming
import app.image.display.render.RenderItem
import app.image.display.render.ViewFilter
import app.image.display.render.ViewRootsSize

/**
 * Root overlay screenshot handler, used as base class.
 * It renders each root at its index, depending on the
 * subclass implementation.
 */
abstract class RootOverlayHandler : ScreenshotHandler() {

    /**
     * Do overlay dimming based on windows layout parameters
     */
    private fun dimRoot(viewRoot: ViewRootProvider.ViewRoot, canvas: Canvas) {
        val lp = viewRoot.lp
        val alpha = WindowDimming.alphaFor(lp)
        alpha?.run {
            // Draws a black overlay over everything drawn so far, before this root's views, so
            // only lower roots get darker.
            canvas.drawARGB(this.toInt(), 0, 0, 0)
        }
    }

    abstract fun drawRootViews(bmp: Bitmap, canvas: Canvas, rootIndex: Int, renderingList: List<RenderItem>)
    abstract fun createViewFilter() : ViewFilter

    override fun renderRoots(viewRoots: List<ViewRootProvider.ViewRoot>,
                             viewRootsSize: ViewRootsSize, optimalVideoSize: Size,
                             rootViewsToDraw: BooleanArray,
                             blacklistedViews: List<WeakReference<View>>,
                             whitelistedViews: List<WeakReference<View>>,
                             blacklistedClasses: List<Class<*>>): Bitmap {
        // Drawn at the size of all roots together, then scaled to optimalVideoSize like every frame.
        val bmp = Bitmap.createBitmap(viewRootsSize.width, viewRootsSize.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Roots are drawn in list order, each over the previous ones, and the index is passed on
        // so the subclass can treat root 0 differently.
        viewRoots.forEachIndexed { index, viewRoot ->
            dimRoot(viewRoot, canvas)

            // A new filter is built for every root.
            val renderList = ViewDecorations.collectRenderItems(viewRoot.view, createViewFilter())
            drawRootViews(bmp, canvas, index, renderList)
        }
        return SensitiveViewMasker.scaleBitmap(bmp, optimalVideoSize)
    }
}
