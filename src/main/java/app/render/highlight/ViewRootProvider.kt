package app.render.highlight

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import app.image.display.AppContextUtils
import app.image.display.ReflectionHelper

/**
 * Finds the windows to capture: every root view the window manager holds for the current
 * activity (its own window, dialogs, popups).
 */
class ViewRootProvider {

    /**
     * One window: its root view, its layout parameters and its rect in screen coordinates.
     */
    class ViewRoot(val view: View, val lp: WindowManager.LayoutParams, val bounds: Rect)

    /**
     * The shown roots of the activity from bottom to top: the activity's own window first, then
     * the others in the order they were added.
     */
    @Suppress("UNCHECKED_CAST")
    fun getViewRootsToCapture(activity: Activity?): List<ViewRoot> {
        if (activity == null) return emptyList()
        /**
         * WindowManagerGlobal is reached by reflection; when it cannot be found, no roots are
         * captured.
         */
        val global = ReflectionHelper.invokeStaticMethod("android.view.WindowManagerGlobal", "getInstance", Any::class.java)
            ?: return emptyList()
        // The window manager changes both lists under this lock, so they are copied under it too.
        val (views, params) = synchronized(ReflectionHelper.getFieldValue("mLock", global)!!) {
            // mViews and mParams are parallel lists, so the params at an index belong to the view
            // at that index. Copying both under one lock keeps them aligned.
            ArrayList(ReflectionHelper.getFieldValue("mViews", global) as List<View>) to
                    ArrayList(ReflectionHelper.getFieldValue("mParams", global) as List<WindowManager.LayoutParams>)
        }

        /**
         * sortedBy at the end is stable, so roots keep the window manager's order within each
         * group.
         */
        val roots = ArrayList<ViewRoot>()
        views.forEachIndexed { index, view ->
            val ofActivity = view === activity.window.peekDecorView() || AppContextUtils.getActivity(view.context) === activity
            // Hidden or zero-sized roots would add nothing to the frame.
            if (ofActivity && view.isShown && view.width > 0 && view.height > 0) {
                val location = IntArray(2)
                view.getLocationOnScreen(location)
                val bounds = Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
                roots.add(ViewRoot(view, params[index], bounds))
            }
        }
        // A dialog shown in onCreate is added before the activity's window, yet is drawn above it.
        return roots.sortedBy { if (it.lp.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) 0 else 1 }
    }
}
