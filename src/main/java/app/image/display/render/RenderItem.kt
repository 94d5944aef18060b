package app.image.display.render

import android.graphics.Rect
import android.view.View

/**
 * One view to draw. [bounds] is the view's whole rect and [visibleRect] the part of it left by its
 * ancestors' clipping, both in screen coordinates.
 */
class RenderItem(val view: View, val bounds: Rect, val visibleRect: Rect)
