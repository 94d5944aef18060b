package app.image.display

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.Gravity
import android.widget.TextView

/**
 * Draws where a TextView's text lies: one bar per laid-out line, as wide as the line's text, in
 * the text colour. The characters themselves never reach the frame.
 */
object TextDrawer {

    /**
     * The paint is shared across calls, so its colour is set again on every draw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    fun draw(canvas: Canvas, view: TextView, rect: Rect) {
        val layout = view.layout ?: return
        val boxHeight = view.height - view.extendedPaddingTop - view.extendedPaddingBottom
        // Example: a 100 px box holding 60 px of text leaves 40. Centred text starts 20 px down
        // and bottom text 40 px down. Text taller than the box starts at the top.
        val spare = boxHeight - layout.height
        // The text block sits in the box by the view's vertical gravity, as TextView places it.
        val verticalOffset = if (spare <= 0) 0 else when (view.gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.BOTTOM -> spare
            Gravity.CENTER_VERTICAL -> spare / 2
            else -> 0
        }
        // Scroll is subtracted so scrolled text is drawn where it actually shows.
        val left = (rect.left + view.compoundPaddingLeft - view.scrollX).toFloat()
        val top = (rect.top + view.extendedPaddingTop + verticalOffset - view.scrollY).toFloat()

        paint.color = view.currentTextColor
        // The canvas is saved and restored so the clip does not outlast this view.
        canvas.save()
        canvas.clipRect(rect)
        for (line in 0 until layout.lineCount) {
            val lineTop = layout.getLineTop(line)
            val lineHeight = layout.getLineBottom(line) - lineTop
            // The bar covers the middle half of the line box, roughly the height of the letters.
            val bar = RectF(
                left + layout.getLineLeft(line),
                top + lineTop + lineHeight * 0.25f,
                left + layout.getLineRight(line),
                top + lineTop + lineHeight * 0.75f
            )
            // Empty lines have zero width and draw nothing. A radius of half the height gives
            // round ends. Example: a 40 px line gives a bar from 10 to 30 px with radius 10.
            if (bar.width() > 0f) canvas.drawRoundRect(bar, bar.height() / 2, bar.height() / 2, paint)
        }
        canvas.restore()
    }
}
