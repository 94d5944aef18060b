package app.image.display.entry

import android.graphics.drawable.Drawable
import android.view.Gravity

/**
 * A drawable to paint for a view, with the gravity it is placed by (null: it fills the view).
 */
class DrawableEntry(val drawable: Drawable, var gravity: Int? = null) {

    /**
     * True for the image an ImageView displays, which is placed the way the ImageView places it.
     */
    var isImageContent: Boolean = false

    /**
     * A layer with no gravity of its own keeps the entry's gravity.
     */
    fun setLayerGravity(layerGravity: Int) {
        // NO_GRAVITY is 0, the value of a layer that set none. Skipping it leaves null or the
        // gravity set before.
        if (layerGravity != Gravity.NO_GRAVITY) gravity = layerGravity
    }
}
