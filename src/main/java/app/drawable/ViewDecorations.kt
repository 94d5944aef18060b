package app.drawable

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.design.chip.Chip
import android.support.design.chip.ChipGroup
import android.support.design.widget.FloatingActionButton
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CalendarView
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.VideoView
import app.capture.overlay.ActivityNameResolver
import app.image.display.entry.DrawableEntry
import app.image.display.render.RenderItem
import app.image.display.render.ViewFilter
import app.image.display.views.isVisible

/**
 * What the drawing handlers paint for a view: the views of a root, the icon of a widget, and the
 * drawables a view shows.
 */
object ViewDecorations {

    /**
     * A placement the view imposes on its drawables, taking precedence over their own gravity.
     */
    class Override(val bounds: Rect, val gravity: Int)

    /**
     * Icons are PNGs shipped in the library's resources, one per kind of view, decoded once.
     */
    private val icons = HashMap<String, Bitmap?>()

    /**
     * The root first, then its visible descendants depth first in drawing order. Ignored views
     * are left out with their subtree; below a supported view nothing is collected.
     */
    fun collectRenderItems(root: View, filter: ViewFilter): List<RenderItem> {
        val rootRect = ActivityNameResolver.getViewRect(root)
        /**
         * A copy, because the visible rect may be narrowed in place while bounds must stay whole.
         */
        val items = arrayListOf(RenderItem(root, rootRect, Rect(rootRect)))
        /**
         * A supported view is drawn as a whole, so its children are not visited.
         */
        if (root is ViewGroup && !filter.isSupported(root)) {
            collectChildren(root, rootRect, filter, items)
        }
        return items
    }

    private fun collectChildren(parent: ViewGroup, clip: Rect, filter: ViewFilter, items: MutableList<RenderItem>) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // Skipping here drops the whole subtree of an ignored or hidden view.
            if (!child.isVisible() || filter.isIgnored(child)) continue
            val bounds = ActivityNameResolver.getViewRect(child)
            // A copy for the same reason: intersect shrinks it in place.
            val visibleRect = Rect(bounds)
            // A child wholly clipped away by its ancestors has nothing to show.
            if (!visibleRect.intersect(clip)) continue
            items.add(RenderItem(child, bounds, visibleRect))
            if (child is ViewGroup && !filter.isSupported(child)) {
                // The child's visible rect becomes the clip for its own children, so clipping
                // accumulates down the tree.
                collectChildren(child, visibleRect, filter, items)
            }
        }
    }

    /**
     * A new drawable of the icon for the view's kind, so that tinting it changes no other
     * frame's icon; null for a view with no icon.
     */
    fun iconFor(view: View): Drawable? {
        val name = iconName(view) ?: return null
        // The lock keeps the check and insert for a name together when threads call at once.
        val bitmap = synchronized(icons) {
            icons.getOrPut(name) {
                // A missing or undecodable resource gives null, and the view then gets no icon.
                ViewDecorations::class.java.getResourceAsStream("/view_icons/$name.png")?.use { BitmapFactory.decodeStream(it) }
            }
        } ?: return null
        // System resources set the drawable's density.
        return BitmapDrawable(Resources.getSystem(), bitmap)
    }

    /**
     * First match wins, so subclasses come before their parents: Switch and Chip are Buttons,
     * RatingBar is a ProgressBar, FloatingActionButton and ImageButton are ImageViews, EditText
     * and Button are TextViews.
     */
    private fun iconName(view: View): String? = when {
        view is WebView -> "web"
        // Matched by class name, so map and ad views need no library import; any class whose name
        // contains the text matches.
        view.javaClass.simpleName.contains("MapView") -> "map"
        view.javaClass.simpleName.contains("AdView") -> "ad"
        view is VideoView || view is SurfaceView || view is TextureView -> "video"
        view is Switch -> "switch"
        view is Chip || view is ChipGroup -> "chip"
        view is DatePicker || view is TimePicker || view is CalendarView -> "picker"
        view is RatingBar -> "rating"
        view is ProgressBar -> "progress"
        view is FloatingActionButton -> "fab"
        view is EditText -> "edit"
        view is Spinner -> "spinner"
        view is Button || view is ImageButton -> "button"
        view is ImageView -> "image"
        view is TextView -> "text"
        else -> null
    }

    /**
     * The view's background, its displayed image (ImageView), its button (CompoundButton) and its
     * foreground, each flattened to plain drawables, in drawing order.
     */
    fun entriesOf(view: View): List<DrawableEntry> {
        val entries = ArrayList<DrawableEntry>()
        view.background?.let { entries.addAll(it.flattenDrawable()) }
        if (view is ImageView) {
            // Image entries are marked so they can be told apart from background and foreground
            // drawables.
            view.drawable?.flattenDrawable()?.forEach { entries.add(it.apply { isImageContent = true }) }
        }
        // CompoundButton.getButtonDrawable and View.getForeground exist only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (view is CompoundButton) view.buttonDrawable?.let { entries.addAll(it.flattenDrawable()) }
            view.foreground?.let { entries.addAll(it.flattenDrawable()) }
        }
        return entries
    }

    /**
     * A CompoundButton draws its button at the start edge, placed vertically by its gravity.
     */
    fun overrideFor(view: View, rect: Rect): Override? {
        if (view !is CompoundButton) return null
        // Example: gravity CENTER_VERTICAL or END gives LEFT or CENTER_VERTICAL; only the vertical
        // part of the view's gravity is kept.
        return Override(rect, Gravity.LEFT or (view.gravity and Gravity.VERTICAL_GRAVITY_MASK))
    }
}
