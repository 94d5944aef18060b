package app.image.display.views

import android.view.View
import java.lang.ref.WeakReference

/**
 * VISIBLE, with a size and not fully transparent.
 */
fun View.isVisible(): Boolean {
    // Only the view's own state is read; a hidden ancestor is not checked here.
    return visibility == View.VISIBLE && width > 0 && height > 0 && alpha > 0f
}

/**
 * True for a view that is excluded by reference or by class, unless it is included by reference.
 */
fun View.isSensitive(
    blacklistedViews: List<WeakReference<View>>,
    whitelistedViews: List<WeakReference<View>>,
    blacklistedClasses: List<Class<*>>
): Boolean {
    // This is checked first, so a whitelisted view is never sensitive, even when blacklisted.
    // References are compared by identity, and a cleared one matches no view.
    if (whitelistedViews.any { it.get() === this }) return false
    return blacklistedViews.any { it.get() === this } || blacklistedClasses.any { it.isInstance(this) }
}
