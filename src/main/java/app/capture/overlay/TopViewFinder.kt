package app.capture.overlay

import android.os.Build
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Visits child views and keeps the top-most visible one containing (x, y).
 *
 * On API 21+ the child with the highest z wins (later children win ties);
 * below API 21 the last matching child wins.
 */
internal class TopViewFinder(
    private val x: Int,
    private val y: Int,
    private val zRef: Ref.ObjectRef<Float?>,
    private val viewRef: Ref.ObjectRef<View?>,
) : Function1<View, Unit> {

    override fun invoke(child: View) = selectTopChild(child)

    private fun selectTopChild(child: View) {
        // Both hit position and VISIBLE are required; invisible or gone children never become the
        // result.
        if (ActivityNameResolver.hitTest(x, y, child) && child.visibility == View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only the API 21+ branch reads z; the >= lets a later sibling with equal z
                // replace an earlier one, so drawing order breaks ties.
                if (zRef.element == null || child.z >= zRef.element!!) {
                    zRef.element = child.z
                    viewRef.element = child
                }
            } else {
                viewRef.element = child
            }
        }
    }
}
