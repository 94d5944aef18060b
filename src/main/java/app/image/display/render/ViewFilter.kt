package app.image.display.render

import android.view.View

/**
 * Decides which views are collected for a frame.
 */
interface ViewFilter {
    /**
     * The view and its subtree are skipped.
     */
    fun isIgnored(view: View): Boolean

    /**
     * The view is kept as one item and its children are not collected.
     */
    fun isSupported(view: View): Boolean
}
