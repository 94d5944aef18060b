package app.image.display.color

import android.graphics.Color

object ColorUtil {

    /**
     * A colour of the same hue that stands out on the sampled background: darker on a light
     * background, lighter on a dark one.
     */
    fun toDisplayColor(sampled: Int): Int {
        val r = Color.red(sampled)
        val g = Color.green(sampled)
        val b = Color.blue(sampled)
        // Weighted luminance from 0 for black to 1 for white.
        val luminance = (0.299f * r + 0.587f * g + 0.114f * b) / 255f
        // Example: white gives (127, 127, 127), and black gives the same. Alpha is dropped, so the
        // result is always opaque.
        return if (luminance > 0.5f) {
            Color.rgb((r * 0.5f).toInt(), (g * 0.5f).toInt(), (b * 0.5f).toInt())
        } else {
            Color.rgb((r + 255) / 2, (g + 255) / 2, (b + 255) / 2)
        }
    }
}
