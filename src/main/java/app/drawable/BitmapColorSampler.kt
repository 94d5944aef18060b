package app.drawable

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Build

object BitmapColorSampler {

    /**
     * The most frequent colour on a grid of points over the whole bitmap, or null when every
     * point is transparent.
     */
    fun sample(bitmap: Bitmap): Int? = sample(bitmap, Rect(0, 0, bitmap.width, bitmap.height), 0, 5)

    /**
     * The most frequent colour on a [gridSize] x [gridSize] grid of points inside [area], moved in
     * by [inset] pixels on every side (so a frame's own outline is not sampled) and clipped to the
     * bitmap. Transparent points are left out; null when none is left.
     */
    fun sample(bitmap: Bitmap, area: Rect, inset: Int, gridSize: Int): Int? {
        // getPixel cannot read HARDWARE bitmaps, so a software copy is read instead.
        val source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap.config == Bitmap.Config.HARDWARE) {
            bitmap.copy(Bitmap.Config.ARGB_8888, false)
        } else bitmap
        val rect = Rect(area.left + inset, area.top + inset, area.right - inset, area.bottom - inset)
        // intersect clips rect to the bitmap in place and is false when they do not overlap.
        if (rect.isEmpty || !rect.intersect(0, 0, source.width, source.height)) return null

        val counts = HashMap<Int, Int>()
        for (i in 0 until gridSize) {
            for (j in 0 until gridSize) {
                // Example: width 101 and gridSize 5 give x offsets 0, 25, 50, 75, 100, so both
                // edges are sampled. maxOf keeps gridSize 1 from dividing by zero.
                val x = rect.left + (rect.width() - 1) * i / maxOf(gridSize - 1, 1)
                val y = rect.top + (rect.height() - 1) * j / maxOf(gridSize - 1, 1)
                val color = source.getPixel(x, y)
                if (Color.alpha(color) != 0) counts[color] = (counts[color] ?: 0) + 1
            }
        }
        // A tie goes to whichever colour the map yields first.
        return counts.maxByOrNull { it.value }?.key
    }
}
