/*
 * Computes where an ImageView's drawable lands on screen, in the coordinate space of viewRect,
 * clipped to visibleViewRect. computeDisplayRect builds a matrix for the view's scale type on a
 * copy of the view's matrix and maps the drawable's intrinsic bounds through it. It then shifts
 * the result by the padding and by the view's origin. SCALE_TO_FIT and the two private helpers
 * serve only the FIT_START, FIT_CENTER and FIT_END branch.
 */
package app.image.display

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.widget.ImageView
import kotlin.math.min
import kotlin.math.roundToInt

object ImageRectCalculator {

    val SCALE_TO_FIT: Array<Matrix.ScaleToFit> = arrayOf(
        Matrix.ScaleToFit.FILL,
        Matrix.ScaleToFit.START,
        Matrix.ScaleToFit.CENTER,
        Matrix.ScaleToFit.END
    )

    private fun scaleTypeToIndex(scaleType: ImageView.ScaleType): Int {
        return when (scaleType) {
            ImageView.ScaleType.MATRIX      -> 0
            ImageView.ScaleType.FIT_XY      -> 1
            ImageView.ScaleType.FIT_START   -> 2
            ImageView.ScaleType.FIT_CENTER  -> 3
            ImageView.ScaleType.FIT_END     -> 4
            ImageView.ScaleType.CENTER      -> 5
            ImageView.ScaleType.CENTER_CROP -> 6
            ImageView.ScaleType.CENTER_INSIDE -> 7
        }
    }

    private fun getScaleToFit(scaleType: ImageView.ScaleType): Matrix.ScaleToFit {
        // Reached only for FIT_START, FIT_CENTER and FIT_END, which have indices 2 to 4, so
        // subtracting one picks START, CENTER or END. Callers must not pass MATRIX, whose index
        // minus one is -1.
        return SCALE_TO_FIT[scaleTypeToIndex(scaleType) - 1]
    }

    fun computeDisplayRect(
        drawableIntrinsicWidth: Int,
        drawableIntrinsicHeight: Int,
        viewRect: Rect,
        visibleViewRect: Rect,
        view: ImageView
    ): Rect? {
        val scaleType = view.scaleType
        // A copy, because the view draws with its own matrix; non-MATRIX branches overwrite the
        // copy with set*, so nothing from the view's earlier matrix carries over.
        val imageMatrix = Matrix(view.imageMatrix)

        val viewWidth = viewRect.width() - view.paddingLeft - view.paddingRight
        val viewHeight = viewRect.height() - view.paddingTop - view.paddingBottom
        // A negative intrinsic size counts as matching. For example, a 100x50 drawable in a 100x50
        // content area fits, and any scale type but MATRIX then maps it untransformed.
        val fits = (drawableIntrinsicWidth < 0 || viewWidth == drawableIntrinsicWidth) &&
                (drawableIntrinsicHeight < 0 || viewHeight == drawableIntrinsicHeight)

        // Fit sizes before matrix transformation.
        val rect: Rect
        // Without a usable intrinsic size, or for FIT_XY, the drawable is taken to fill the whole
        // content area.
        if (drawableIntrinsicWidth <= 0 || drawableIntrinsicHeight <= 0 || ImageView.ScaleType.FIT_XY == scaleType) {
            rect = Rect(0, 0, viewWidth, viewHeight)
        } else {
            rect = Rect(0, 0, drawableIntrinsicWidth, drawableIntrinsicHeight)
            val drawableInViewRect = RectF()
            val viewRectF = RectF()
            val m: Matrix?
            // Transform the sizes by matrix.
            if (ImageView.ScaleType.MATRIX == scaleType) {
                m = if (imageMatrix.isIdentity) null else imageMatrix
            } else if (fits) {
                // The bitmap fits exactly, no transform needed.
                m = null
            } else if (ImageView.ScaleType.CENTER == scaleType) {
                // Center bitmap in view, no scaling.
                imageMatrix.setTranslate(
                    (viewWidth - drawableIntrinsicWidth).times(0.5f).roundToInt().toFloat(),
                    (viewHeight - drawableIntrinsicHeight).times(0.5f).roundToInt().toFloat()
                )
                // For example, a 100x50 drawable in a 200x100 area is translated by (50, 25),
                // giving (50,25,150,75).
                m = imageMatrix
            } else if (ImageView.ScaleType.CENTER_CROP == scaleType) {
                val scale: Float
                var dx = 0f
                var dy = 0f
                // Cross-multiplying compares aspect ratios without division, and a wider drawable
                // is scaled to the height and centered horizontally. For example, 400x200 in
                // 200x200 gives scale 1, dx -100 and a mapped rect of (-100,0,300,200), which is
                // clipped later.
                if (drawableIntrinsicWidth * viewHeight > viewWidth * drawableIntrinsicHeight) {
                    scale = viewHeight.toFloat() / drawableIntrinsicHeight.toFloat()
                    dx = (viewWidth - drawableIntrinsicWidth * scale).times(0.5f)
                } else {
                    scale = viewWidth.toFloat() / drawableIntrinsicWidth.toFloat()
                    dy = (viewHeight - drawableIntrinsicHeight * scale).times(0.5f)
                }
                imageMatrix.setScale(scale, scale)
                imageMatrix.postTranslate(dx.roundToInt().toFloat(), dy.roundToInt().toFloat())
                m = imageMatrix
            } else if (ImageView.ScaleType.CENTER_INSIDE == scaleType) {
                val scale: Float
                var dx: Float
                var dy: Float
                if (drawableIntrinsicWidth <= viewWidth && drawableIntrinsicHeight <= viewHeight) {
                    scale = 1.0f
                } else {
                    // This only shrinks, never enlarges. For example, 400x200 in 200x200 gives
                    // min(0.5, 1) = 0.5, then dy = (200-100)/2 = 50 and a rect of (0,50,200,150).
                    scale = min(
                        viewWidth.toFloat() / drawableIntrinsicWidth.toFloat(),
                        viewHeight.toFloat() / drawableIntrinsicHeight.toFloat()
                    )
                }

                dx = (viewWidth - drawableIntrinsicWidth * scale).times(0.5f).roundToInt().toFloat()
                dy = (viewHeight - drawableIntrinsicHeight * scale).times(0.5f).roundToInt().toFloat()

                imageMatrix.setScale(scale, scale)
                imageMatrix.postTranslate(dx, dy)
                m = imageMatrix
            } else {
                drawableInViewRect.set(0f, 0f, drawableIntrinsicWidth.toFloat(), drawableIntrinsicHeight.toFloat())
                viewRectF.set(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
                imageMatrix.setRectToRect(drawableInViewRect, viewRectF, getScaleToFit(scaleType))
                m = imageMatrix
            }
            val rectF = RectF(rect)
            m?.mapRect(rectF)
            // Rounds each edge to the nearest integer back into rect.
            rectF.round(rect)
        }
        // Offset by the padding and by the view's position.
        rect.offset(view.paddingLeft, view.paddingTop)
        // intersect then clips rect in place and returns false when there is no overlap, which
        // gives null. viewRect and visibleViewRect must share one coordinate space.
        rect.offset(viewRect.left, viewRect.top)
        // Clip to the visible part of the view.
        return if (rect.intersect(visibleViewRect)) rect else null
    }
}
