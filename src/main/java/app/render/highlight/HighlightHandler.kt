/*
 * Draws a schematic of each window's views onto the canvas that RootOverlayHandler.renderRoots
 * supplies for each root. It first fills the window area, using a shadowed fill for every root
 * after the first. Then it fills and outlines the bounds of each render item. When showIcons is
 * set, it centres a white-tinted icon over views that isSupportedView accepts. The same check
 * backs the ViewFilter handed to the base class, which also drops Space views. The three paints
 * are built lazily on first use and then shared by every later frame.
 */
package app.render.highlight

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.design.chip.Chip
import android.support.design.chip.ChipGroup
import android.support.design.widget.FloatingActionButton
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CalendarView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.Space
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.VideoView

import app.config.Dimens
import app.drawable.ViewDecorations
import app.drawable.tintDrawable
import app.image.display.render.RenderItem
import app.image.display.render.ViewFilter

/**
 * Highlight screenshot handler displays list of found views in rectangle form.
 *
 * It renders a rect box around each view of every root and, if enabled,
 * an icon over supported views.
 */
class HighlightHandler(private val showIcons: Boolean) : RootOverlayHandler()
{
    /**
     * Outline paint. It is drawn after the fill so that the stroke stays visible on top of each
     * box.
     */
    private val viewStrokePaint : Paint by lazy {
        Paint().apply {
            color = Dimens.viewStrokeColor
            style = Paint.Style.STROKE
            strokeWidth = Dimens.viewStrokeWidth
        }
    }

    private val viewFillPaint : Paint by lazy {
        Paint().apply {
            color = Dimens.viewFillColor
            style = Paint.Style.FILL
        }
    }

    /**
     * Same colour as viewFillPaint, but with a black shadow of Dimens.shadowRadius and zero
     * offset. This makes an upper window stand out evenly on all sides from the roots drawn
     * beneath it.
     */
    private val viewFillShadowPaint : Paint by lazy {
        Paint().apply {
            color = Dimens.viewFillColor
            style = Paint.Style.FILL
            setShadowLayer(Dimens.shadowRadius, 0f, 0f, Color.BLACK)
        }
    }


    /**
     * Matches mostly by type, so subclasses count too. The last two checks match any class whose
     * simple name contains "AdView" or "MapView", whatever its type.
     */
    private fun isSupportedView(view: View) : Boolean {
        return view is WebView || view is Button || view is TextView ||
                view is ImageView || view is ChipGroup ||
                view is EditText || view is Switch ||
                view is DatePicker || view is TimePicker ||
                view is ProgressBar || view is VideoView ||
                view is TextureView || view is SurfaceView ||
                view is CalendarView || view is RatingBar ||
                view is FloatingActionButton || view is Chip ||
                view is ImageButton ||
                view is Spinner ||
                view.javaClass.simpleName.contains("AdView") ||
                view.javaClass.simpleName.contains("MapView")
    }


    override fun drawRootViews(bmp: Bitmap, canvas: Canvas, rootIndex: Int, renderingList: List<RenderItem>) {
        // The first render item's bounds are taken as the window area. first() throws on an empty
        // list, so each root must yield at least one item.
        val windowSize = renderingList.first().bounds
        // Index 0 is the bottom root and is drawn flat. Every later root gets the shadowed fill.
        val viewPaint = if (rootIndex == 0) viewFillPaint else viewFillShadowPaint
        canvas.drawRect(windowSize, viewPaint)

        renderingList.forEach {
            canvas.drawRect(it.bounds, viewFillPaint)
            canvas.drawRect(it.bounds, viewStrokePaint)

            // Check if this view is supported, then draw icon over
            if (showIcons && isSupportedView(it.view)) {

                val rect = Rect()
                // Centres an iconSize square inside the view bounds. For example, with bounds
                // 0,0,100,60 and iconSize 24, rect becomes 38,18,62,42. Large enough icons can
                // extend past small views.
                Gravity.apply(Gravity.CENTER, Dimens.iconSize.toInt(), Dimens.iconSize.toInt(), it.bounds, rect)

                val drawable = ViewDecorations.iconFor(it.view)

                // ViewDecorations.iconFor may return null, and in that case no icon is drawn for
                // this view.
                drawable?.run {
                    bounds = rect
                    tintDrawable(Color.WHITE)
                    draw(canvas)
                }
            }
        }

    }

    /**
     * A new filter object is returned on each call, and renderRoots asks for one per root.
     */
    override fun createViewFilter() : ViewFilter = object : ViewFilter {
        override fun isIgnored(view: View) = view is Space
        override fun isSupported(view: View) = isSupportedView(view)
    }
}
