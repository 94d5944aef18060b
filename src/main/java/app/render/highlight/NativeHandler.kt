package app.render.highlight

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import app.capture.overlay.SensitiveViewMasker
import app.capture.overlay.Size
import app.drawable.WindowDimming
import app.image.display.render.ViewRootsSize

/**
 * Native screenshot handler: draws the roots' real views, bottom to top, each at its place on the
 * screen, paints the sensitive views over in the mask colour and scales the frame to the video
 * size.
 */
class NativeHandler : ScreenshotHandler() {

    override fun renderRoots(viewRoots: List<ViewRootProvider.ViewRoot>, viewRootsSize: ViewRootsSize,
                             optimalVideoSize: Size, rootViewsToDraw: BooleanArray,
                             blacklistedViews: List<WeakReference<View>>,
                             whitelistedViews: List<WeakReference<View>>,
                             blacklistedClasses: List<Class<*>>): Bitmap {
        // The frame spans every root at screen size and is scaled to the video size only at the
        // end.
        val frame = Bitmap.createBitmap(viewRootsSize.width, viewRootsSize.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)

        // All view access, including the sensitive-view lookups, happens inside this block on the
        // main thread.
        onMainThread {
            viewRoots.forEach { viewRoot ->
                WindowDimming.alphaFor(viewRoot.lp)?.let { canvas.drawARGB(it.toInt(), 0, 0, 0) }

                // Views are looked up before and after the draw, so one that moves while drawn is
                // covered at both places.
                val preDraw = collectSensitiveViews(viewRoot, blacklistedViews, whitelistedViews, blacklistedClasses)
                canvas.save()
                // This moves the root to its place on the screen; restore keeps the shift from
                // carrying into the next root.
                canvas.translate(viewRoot.bounds.left.toFloat(), viewRoot.bounds.top.toFloat())
                viewRoot.view.draw(canvas)
                canvas.restore()
                val postDraw = collectSensitiveViews(viewRoot, blacklistedViews, whitelistedViews, blacklistedClasses)

                // Masked per root, so a window drawn later still covers what lies beneath it.
                SensitiveViewMasker.maskBitmap(frame, preDraw, postDraw)
            }
        }
        return SensitiveViewMasker.scaleBitmap(frame, optimalVideoSize)
    }

    private fun collectSensitiveViews(viewRoot: ViewRootProvider.ViewRoot,
                                      blacklistedViews: List<WeakReference<View>>,
                                      whitelistedViews: List<WeakReference<View>>,
                                      blacklistedClasses: List<Class<*>>): Map<SensitiveViewMasker.ViewMapKey, Rect> {
        // A root that is not a ViewGroup has no children to mask and gives no rects.
        val root = viewRoot.view as? ViewGroup ?: return emptyMap()
        return SensitiveViewMasker.collectSensitiveViews(root, blacklistedViews, whitelistedViews, blacklistedClasses)
    }

    /**
     * Views may only be drawn on the main thread: from another thread the work is posted there
     * and waited for.
     */
    private fun onMainThread(block: () -> Unit) {
        // On the main thread the block runs inline; posting and waiting here would block the very
        // thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        val done = CountDownLatch(1)
        var error: Throwable? = null
        Handler(Looper.getMainLooper()).post {
            try {
                block()
            } catch (t: Throwable) {
                error = t
            } finally {
                // The count-down sits in finally so the waiting thread is released even when the
                // block throws.
                done.countDown()
            }
        }
        // Besides waiting, the latch makes the error written on the main thread visible here once
        // await returns.
        if (!done.await(MAIN_THREAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw Exception("The main thread did not draw the frame in time")
        }
        // A failure on the main thread is rethrown on the caller's thread.
        error?.let { throw it }
    }

    companion object {
        private const val MAIN_THREAD_TIMEOUT_SECONDS = 2L
    }
}
