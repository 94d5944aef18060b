package app.capture.overlay

import android.app.Activity
import android.graphics.Rect
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import app.replay.session.events.ViewFrame
import kotlin.jvm.internal.Ref

/**
 * Names and screen geometry of activities, fragments and views. All rects are in screen
 * coordinates.
 */
object ActivityNameResolver {

    @JvmStatic
    fun getActivityName(activity: Activity): String = resolveName(activity)

    @JvmStatic
    fun resolveName(activity: Activity): String = activity.javaClass.simpleName

    @JvmStatic
    fun resolveName(fragment: Fragment): String = fragment.javaClass.simpleName

    /**
     * The view's id name when it has one from resources, else its class name.
     */
    @JvmStatic
    fun resolveName(view: View): String {
        // Views without an id skip the resource lookup and are named by their class.
        if (view.id != View.NO_ID) {
            try {
                return view.resources.getResourceEntryName(view.id)
            } catch (e: Exception) {
                // generated ids have no resource name
            }
        }
        return view.javaClass.simpleName
    }

    @JvmStatic
    fun getViewRect(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // For example, a 300x100 view at (10, 200) gives Rect(10, 200, 310, 300).
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    @JvmStatic
    fun getViewFrame(view: View): ViewFrame = ViewFrame(getViewRect(view))

    @JvmStatic
    fun combineRects(a: Rect, b: Rect): Rect = Rect(a).apply { union(b) }

    /**
     * Rect.contains includes left and top but excludes right and bottom, so x == 310 misses the
     * rect above.
     */
    @JvmStatic
    fun hitTest(x: Int, y: Int, view: View): Boolean = getViewRect(view).contains(x, y)

    /**
     * The window's decor view, used as a popup anchor.
     */
    @JvmStatic
    fun findRootView(activity: Activity): View = activity.window.decorView

    /**
     * The content root (android.R.id.content), or null before the activity has a content view.
     */
    @JvmStatic
    fun findTopView(activity: Activity): View? = activity.window?.decorView?.findViewById(android.R.id.content)

    /**
     * The deepest visible view under the screen point, descending through the top-most child at
     * each level; null when the point is outside [root].
     */
    @JvmStatic
    fun findViewAt(root: View, x: Int, y: Int): View? {
        // A point outside the root gives null, not the root.
        if (!hitTest(x, y, root)) return null
        var view = root
        while (view is ViewGroup) {
            // Made new at each level: when no child of this group is hit, it stays null and the
            // group itself is returned.
            val topChild = Ref.ObjectRef<View?>()
            val finder = TopViewFinder(x, y, Ref.ObjectRef<Float?>(), topChild)
            for (i in 0 until view.childCount) finder(view.getChildAt(i))
            view = topChild.element ?: break
        }
        return view
    }
}
