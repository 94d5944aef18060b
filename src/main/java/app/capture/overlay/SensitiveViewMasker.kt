package app.capture.overlay

import app.capture.orientation.Orientation
import app.image.display.LogFormatter
import app.image.display.Logger
import app.image.display.ScreenUtils
import app.image.display.WebViewScanner
import app.image.display.render.ViewRootsSize
import app.image.display.views.isSensitive
import app.image.display.views.isVisible
import app.render.highlight.ViewRootProvider
import app.core.services.ServiceLocator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.lang.ref.WeakReference

internal object SensitiveViewMasker {
    private val sensitiveViewPaint by lazy {
        Paint().apply {
            color = SensitiveViewMasker.color
        }
    }
    val TAG: String = SensitiveViewMasker::class.java.simpleName
    var color: Int = Color.BLACK
        set(value) {
            sensitiveViewPaint.color = value
            field = value
        }

    @JvmStatic
    fun maskBitmap(frame: Bitmap, preDrawSensitiveViews: Map<ViewMapKey, Rect>, postDrawSensitiveViews: Map<ViewMapKey, Rect>): Bitmap {
        val canvas = Canvas(frame)
        val viewFrames = mutableListOf<Rect>()
        val mergedKeys = mutableListOf<ViewMapKey>()

        // Merge rectangles that have pre and post draw information
        preDrawSensitiveViews.forEach { preDraw ->
            postDrawSensitiveViews.forEach { postDraw ->
                // Merge only rectangles from the same view
                if (preDraw.key == postDraw.key) {
                    viewFrames.add(ActivityNameResolver.combineRects(preDraw.value, postDraw.value))
                    mergedKeys.add(preDraw.key)
                }
            }
        }

        // Add pre draw rectangles that could not be merged
        preDrawSensitiveViews
                .filter { !mergedKeys.contains(it.key) }
                .forEach { viewFrames.add(it.value) }

        // Add post draw rectangles that could not be merged
        postDrawSensitiveViews
                .filter { !mergedKeys.contains(it.key) }
                .forEach { viewFrames.add(it.value) }

        // Paint all the rectangles
        viewFrames.forEach { canvas.drawRect(it, sensitiveViewPaint) }

        return frame
    }

    /**
     * Returns a list of rectangles with all the sensitive views.
     *
     * @param rootView The view used as a starting point where we look for sensitive views
     * @param blacklistedViews List of blacklisted views, that typically contain sensitive information
     * @param whitelistedViews List of whitelisted views, that need to be rendered as safe
     * @return Collection of rectangle views that bound all the sensitive view areas
     */
    @JvmStatic
    fun collectSensitiveViews(
            rootView: ViewGroup,
            blacklistedViews: List<WeakReference<View>>,
            whitelistedViews: List<WeakReference<View>>,
            blacklistedClasses: List<Class<*>>
    ): Map<ViewMapKey, Rect> {
        val sensitiveViewFrames = mutableMapOf<ViewMapKey, Rect>()

        collectSensitiveViewsInto(rootView, blacklistedViews, whitelistedViews, blacklistedClasses, sensitiveViewFrames)

        return sensitiveViewFrames.toMap()
    }

    /**
     * Recursively traverse the view hierarchy to find views that are sensitive
     *
     * @param rootView The view used as a starting point where we look for sensitive views
     * @param blacklistedViews List of blacklisted views, that typically contain sensitive information
     * @param whitelistedViews List of whitelisted views, that need to be rendered as safe
     * @param sensitiveViewFrames Collection of rectangle views that bound all the sensitive view areas
     */
    private fun collectSensitiveViewsInto(
            rootView: ViewGroup,
            blacklistedViews: List<WeakReference<View>>,
            whitelistedViews: List<WeakReference<View>>,
            blacklistedClasses: List<Class<*>>,
            sensitiveViewFrames: MutableMap<ViewMapKey, Rect>) {

        val views = (0 until rootView.childCount).map { rootView.getChildAt(it) }

        // Add sensitive views to the collection of rectangles. Continue the search within child views
        for (view in views) {
            if (view.isVisible()) {
                if (view.isSensitive(blacklistedViews, whitelistedViews, blacklistedClasses)) {
                    // The frame is recorded before recursion. A later match on the same key
                    // overwrites it.
                    sensitiveViewFrames[SensitiveViewMasker.ViewMapKey(view)] = ActivityNameResolver.getViewRect(view)

                    // Do not search in clipped subviews
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                            view is ViewGroup &&
                            view.clipChildren)
                        continue
                } else if (view is WebView) {

                    // Each WebView rect gets its own key through its index, so several regions
                    // from one WebView don't overwrite each other.
                    WebViewScanner.getRects(view)
                            .withIndex()
                            .forEach {
                                sensitiveViewFrames[SensitiveViewMasker.ViewMapKey(view, it.index)] = it.value
                            }
                }

                // Invisible views are skipped together with their whole subtree.
                if (view is ViewGroup) {
                    collectSensitiveViewsInto(view, blacklistedViews, whitelistedViews, blacklistedClasses, sensitiveViewFrames)
                }
            }
        }
    }


    private fun maxVideoDimension(): Int {
        // Capped at half the screen height and never above 720. For example, a 1920 px high screen
        // gives 720, and a 1000 px high screen gives 500.
        return minOf((ScreenUtils.screenHeight / 2).toInt(), 720)
    }

    // Round each side up to an even value, then down to a multiple of 16
    private fun alignSize(width: Int, height: Int): Size {
        // Example: 1081×721 becomes 1082×722 when made even, then 1072×720 after being rounded
        // down to multiples of 16.
        val evenWidth = if (width % 2 == 1) width + 1 else width
        val evenHeight = if (height % 2 == 1) height + 1 else height
        val newWidth = evenWidth - evenWidth % 16
        val newHeight = evenHeight - evenHeight % 16
        return Size(newWidth, newHeight)
    }

    /**
     * Rotates the frame by 90 or 270 degrees; other angles return it unchanged.
     */
    fun rotateBitmap(source: Bitmap, angle: Int): Bitmap {
        var frame = source
        if (angle == 90 || angle == 270) {
            val matrix = Matrix()
            matrix.postRotate(angle.toFloat())
            frame = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
        }
        return frame
    }

    fun scaleBitmap(frame: Bitmap, videoSize: Size): Bitmap {
        return Bitmap.createScaledBitmap(frame, videoSize.width, videoSize.height, true)
    }

    fun calculateViewRootsSize(viewRoots: List<ViewRootProvider.ViewRoot>): ViewRootsSize {
        // With an empty list both values stay Int.MIN_VALUE.
        var widthMax = Int.MIN_VALUE
        var heightMax = Int.MIN_VALUE

        viewRoots.forEach { viewRoot ->
            widthMax = maxOf(viewRoot.bounds.right, widthMax)
            heightMax = maxOf(viewRoot.bounds.bottom, heightMax)
        }

        return ViewRootsSize(widthMax, heightMax)
    }

    val maxVideoSize: Size
        get() {
            val screenLifecycleHandler = ServiceLocator.getScreenLifecycleHandler()
            val size: Size
            val width: Float

            // The height is always maxVideoDimension(). The width keeps the display's aspect
            // ratio, and the ratio is inverted when the orientation is not PORTRAIT. Example: in
            // portrait, a 1080×1920 display with a 720 cap gives 405×720.
            when (ScreenUtils.orientationCode) {
                Orientation.PORTRAIT -> {
                    width = screenLifecycleHandler.displaySize!!.x.toFloat() /
                            screenLifecycleHandler.displaySize!!.y *
                            maxVideoDimension()

                    size = Size(width.toInt(), maxVideoDimension())
                }
                else -> {
                    width = screenLifecycleHandler.displaySize!!.y.toFloat() /
                            screenLifecycleHandler.displaySize!!.x *
                            maxVideoDimension()

                    size = Size(width.toInt(), maxVideoDimension())
                }
            }
            Logger.logRaw(-1, TAG, "Max video size: ${LogFormatter.formatValue(size)}")
            return size
        }

    fun computeVideoSize(maxVideoSize: Size, rotation: Int, viewRootsSize: ViewRootsSize): Size {
        // For 90 or 270 degrees the width and height are swapped to match the frame after
        // rotation.
        val width = if (rotation == 90 || rotation == 270) viewRootsSize.height else viewRootsSize.width
        val height = if (rotation == 90 || rotation == 270) viewRootsSize.width else viewRootsSize.height
        val frameRatio: Float = width.toFloat() / height
        val maxRatio: Float = maxVideoSize.width.toFloat() / maxVideoSize.height

        val newWidth: Int
        val newHeight: Int

        // Fits the frame inside the max size while keeping its ratio. Example: max 405×720 and a
        // 1080×2160 frame give a ratio of 0.5 against 0.5625, so the result is 360×720, already
        // 16-aligned.
        if (maxRatio > frameRatio) {
            newWidth = (maxVideoSize.height * frameRatio).toInt()
            newHeight = maxVideoSize.height
        } else {
            newWidth = maxVideoSize.width
            newHeight = (maxVideoSize.width / frameRatio).toInt()
        }

        return alignSize(newWidth, newHeight)
    }

    /**
     * index is null for ordinary views and holds the rect position for WebView regions.
     */
    data class ViewMapKey (
            val view: View,
            val index: Int? = null
    )
}
