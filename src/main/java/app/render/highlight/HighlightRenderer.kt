package app.render.highlight

import app.config.Dimens
import app.drawable.BitmapColorSampler
import app.drawable.ViewDecorations
import app.drawable.tintDrawable
import app.image.display.ImageRectCalculator
import app.image.display.TextDrawer
import app.image.display.color.ColorUtil
import app.image.display.render.RenderItem
import app.image.display.render.ViewFilter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.design.widget.FloatingActionButton
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.CalendarView
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.Space
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.VideoView

/**
 * Renderer that draws views as a wireframe.
 *
 * Only the background of the first item is drawn. Target views are drawn as a frame in a colour
 * sampled from the screen plus an icon; other views get their decoration drawables and text.
 *
 * Target views:
 * - WebView, Switch, DatePicker, TimePicker, ProgressBar
 * - VideoView, TextureView, SurfaceView, CalendarView, RatingBar
 * - FloatingActionButton, AdView, MapView
 */
class HighlightRenderer : RootOverlayHandler() {

    /**
     * Created lazily so the stroke width is read from Dimens only when the first highlight
     * is drawn; the colour is overwritten before every use.
     */
    private val strokePaint: Paint by lazy {
        Paint().apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = Dimens.viewStrokeWidth
        }
    }

    /**
     * The background drawable's bounds are in view-local coordinates, so the canvas is shifted to
     * the item's top-left and restored afterwards so later items are not offset.
     */
    private fun drawBackground(canvas: Canvas, renderItem: RenderItem) {
        renderItem.view.background?.let { drawable ->
            canvas.save()
            canvas.translate(
                renderItem.bounds.left.toFloat(),
                renderItem.bounds.top.toFloat()
            )
            drawable.draw(canvas)
            canvas.restore()
        }
    }

    private fun drawBitmapHighlight(renderItem: RenderItem, bitmap: Bitmap, canvas: Canvas) {
        val bounds = renderItem.bounds
        // Falls back to white when the sampler yields no colour for the item's area.
        val sampled = BitmapColorSampler.sample(bitmap, renderItem.bounds, 3, 5) ?: Color.WHITE
        val color= ColorUtil.toDisplayColor(sampled)
        // The shared paint is recoloured per item, so the stroke and the icon tint always use the
        // same colour for the same view.
        strokePaint.color = color
        canvas.drawRect(bounds, strokePaint)

        val iconSize = Dimens.iconSize.toInt()
        val iconRect = Rect()
        // Centres a square icon of iconSize pixels inside the item's bounds.
        Gravity.apply(Gravity.CENTER, iconSize, iconSize, bounds, iconRect)
        val icon = ViewDecorations.iconFor(renderItem.view)
        icon?.let {
            it.bounds = iconRect
            it.tintDrawable(color)
            it.draw(canvas)
        }
    }

    private fun drawOverlays(renderItem: RenderItem, canvas: Canvas) {
        val drawableEntries = ViewDecorations.entriesOf(renderItem.view)
        val drawables=ArrayList<Pair<Drawable,Rect?>>(drawableEntries.size)
        drawableEntries.forEach {entry->
            val view =renderItem.view
            // The image an ImageView displays is placed where the ImageView itself would
            // display it; every other entry is placed by gravity or fills the bounds.
            val rect= (view is ImageView && entry.isImageContent).let{
                if(it)    ImageRectCalculator.computeDisplayRect(entry.drawable.intrinsicWidth,
                    entry.drawable.intrinsicHeight,renderItem.bounds,renderItem.visibleRect,view as ImageView)
                else {
                    // With an override or an entry gravity, the rect is placed by it
                    val override = ViewDecorations.overrideFor(view, renderItem.bounds)
                    val gravity = entry.gravity
                    // An override takes precedence for both container and gravity; the entry's
                    // gravity is used only when there is no override.
                    if (override != null || gravity != null) {
                        val containerRect = override?.bounds ?: renderItem.bounds
                        val decorationGravity = override?.gravity ?: gravity!!
                        // The entry is placed at its intrinsic size, whatever bounds it was last
                        // given.
                        computeGravityRect(
                            containerRect = containerRect,
                            visibleViewRect = renderItem.visibleRect,
                            intrinsicWidth = entry.drawable.intrinsicWidth,
                            intrinsicHeight = entry.drawable.intrinsicHeight,
                            gravity = decorationGravity
                        )
                    } else {
                        // Without override or gravity the drawable is stretched over the whole
                        // item.
                        renderItem.bounds
                    }
                }
            }
            drawables.add(entry.drawable to rect)
        }
        // Entries whose rect is null lie entirely outside the visible area and are skipped.
        drawables.forEach { (drawable, rect) ->
            if(rect!=null) {
                drawable.bounds=rect
                drawable.draw(canvas)
            }
        }
    }

    private fun computeGravityRect(
        containerRect: Rect,
        visibleViewRect: Rect,
        intrinsicWidth: Int,
        intrinsicHeight: Int,
        gravity: Int
    ):Rect? {
        // A new Rect per call, because the caller keeps it as the drawable's bounds.
        val rect = Rect()
        Gravity.apply(gravity, intrinsicWidth, intrinsicHeight, containerRect, rect)
        // Clips the placed rect to the visible part of the view; returns null when they do not
        // overlap so nothing is drawn.
        return if(rect.intersect(visibleViewRect))rect else null
    }

    /**
     * Whether the view is a target drawn as a frame and an icon.
     *
     * @param view the view to check
     * @return true for a target view
     */
    private fun isIconView(view: View): Boolean {
        return when {
            view is WebView -> true
            view is Switch -> true
            view is DatePicker -> true
            view is TimePicker -> true
            view is ProgressBar -> true
            view is VideoView -> true
            view is TextureView -> true
            view is SurfaceView -> true
            view is CalendarView -> true
            view is RatingBar -> true
            view is FloatingActionButton -> true
            // Matched by simple class name, so any class whose name contains this text is
            // included, regardless of package.
            view.javaClass.simpleName.contains("AdView") -> true
            view.javaClass.simpleName.contains("MapView") -> true
            else -> false
        }
    }

    override fun drawRootViews(
        bitmap: Bitmap,
        canvas: Canvas,
        index: Int,
        renderingList: List<RenderItem>
    ) {
        for ((i, renderItem) in renderingList.withIndex()) {
            // The first item is treated as the root and only its background is drawn.
            if (i == 0) {
                drawBackground(canvas, renderItem)
                continue
            }
            val view = renderItem.view

            if (isIconView(view)) {
                drawBitmapHighlight(renderItem, bitmap, canvas)
            } else {
                drawOverlays(renderItem, canvas)

                // Text is drawn after the decorations so it appears above them; empty text is
                // skipped.
                if (view is TextView) {
                    if (view.text.isNotEmpty()) {
                        TextDrawer.draw(canvas, view, renderItem.bounds)
                    }
                }
            }
        }
    }

    override fun createViewFilter(): ViewFilter {
        return object : ViewFilter {
            override fun isIgnored(view: View): Boolean {
                return view is Space
            }

            /**
             * The filter uses the same test as drawing, so views drawn with a frame and icon are
             * the ones reported as supported.
             */
            override fun isSupported(view: View): Boolean {
                return isIconView(view)
            }
        }
    }
}
