package app.image.display.render

/**
 * Bounding size of all captured roots, in screen pixels.
 */
data class ViewRootsSize(val width: Int, val height: Int)
