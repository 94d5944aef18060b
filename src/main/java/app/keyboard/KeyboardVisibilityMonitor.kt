package app.keyboard

import app.capture.overlay.ActivityNameResolver
import app.replay.session.events.ViewFrame

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener

import java.lang.ref.WeakReference

/**
 * Watches whether the soft keyboard is shown or hidden, **per Activity**.
 *
 * How it works:
 * - [ActivityNameResolver.findTopView] gives the activity's top View (the content root)
 * - an [android.view.ViewTreeObserver.OnGlobalLayoutListener] is added to that root View
 * - [android.view.View.getWindowVisibleDisplayFrame] gives the part of the screen really in view,
 *   and its difference from the screen height gives the keyboard area
 * - the keyboard counts as open when `screen height - visible frame height > screen height * THRESHOLD`
 * - the callback is called only when the state changes (repeats of the same state are dropped)
 *
 * [unregister] stops watching.
 *
 * @see ActivityNameResolver
 */
object KeyboardVisibilityMonitor {

    /** Share of the screen height above which the keyboard counts as open */
    private const val KEYBOARD_VISIBILITY_THRESHOLD = 0.15

    /** The last state (false = closed, true = open) */
    private var keyboardOpen: Boolean = false

    /** The last computed keyboard area */
    private var lastKeyboardFrame: ViewFrame? = null

    /** Weak reference to the listener, kept to remove it later */
    private var listenerRef: WeakReference<OnGlobalLayoutListener>? = null

    /** The root view the listener was added to. */
    private var rootRef: WeakReference<View>? = null

    /** Callback told of keyboard state changes */
    fun interface KeyboardVisibilityListener {
        /**
         * @param label     `"show"` or `"hide"`
         * @param keyboardFrame the keyboard area when open; when closed, the last computed area (empty if none yet)
         */
        fun onVisibilityChanged(label: String, keyboardFrame: ViewFrame)
    }

    /**
     * Watches the keyboard of the given Activity.
     *
     * @param activity the Activity to watch (may be null)
     * @param listener told of state changes
     * @return error code: 0 = success, 1 = null Activity, 2 = no root View found
     */
    @JvmStatic
    fun register(activity: Activity?, listener: KeyboardVisibilityListener): Int {
        if (activity == null) return 1

        // Returns 2 when no top view can be found; no listener is registered in that case.
        val activityRoot = ActivityNameResolver.findTopView(activity) ?: return 2

        val globalListener = createLayoutListener(listener, activityRoot)

        // Only the latest listener is kept; one still registered by an earlier call is removed
        // first.
        listenerRef?.get()?.let { rootRef?.get()?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        activityRoot.viewTreeObserver.addOnGlobalLayoutListener(globalListener)
        listenerRef = WeakReference(globalListener)
        rootRef = WeakReference(activityRoot)

        return 0
    }

    /** Creates the OnGlobalLayoutListener */
    private fun createLayoutListener(
        listener: KeyboardVisibilityListener,
        activityRoot: View,
    ): OnGlobalLayoutListener =
        object : OnGlobalLayoutListener {
            // Reused across layout passes to avoid allocating a Rect on every callback.
            private val visibleFrame = Rect()

            override fun onGlobalLayout() {
                activityRoot.getWindowVisibleDisplayFrame(visibleFrame)
                val screenHeight = activityRoot.rootView.height
                // Example: root height 2000 and visible height 1400 give 600 hidden pixels, which
                // exceeds 2000 × 0.15 = 300, so the keyboard counts as open.
                val nowOpen = screenHeight - visibleFrame.height() > screenHeight * KEYBOARD_VISIBILITY_THRESHOLD

                // State is shared across all registrations, so the listener fires only on a change
                // from the last known state.
                if (nowOpen == keyboardOpen) return
                keyboardOpen = nowOpen

                val label = visibilityLabel(nowOpen)
                val frame = computeKeyboardFrame(screenHeight, visibleFrame, nowOpen)
                listener.onVisibilityChanged(label, frame)
            }
        }

    /** The label for a state */
    private fun visibilityLabel(isOpen: Boolean): String = if (isOpen) "show" else "hide"

    /** Computes the keyboard area from the visible frame */
    private fun computeKeyboardFrame(
        screenHeight: Int,
        contentRect: Rect,
        isOpen: Boolean,
    ): ViewFrame =
        if (isOpen) {
            // The keyboard is taken as everything below the visible frame; with bottom 1400 on a
            // 2000-pixel root, h is 600.
            ViewFrame(
                x = contentRect.left,
                y = contentRect.bottom,
                width = contentRect.right - contentRect.left,
                height = screenHeight - contentRect.bottom,
            ).also { lastKeyboardFrame = it }.let { ViewFrame(it) }
        } else {
            // When closing, the frame last reported for opening is returned, or an empty frame if
            // none was computed.
            lastKeyboardFrame ?: ViewFrame()
        }

    /**
     * Stops watching the keyboard.
     *
     * @param activity the Activity to stop watching
     */
    fun unregister(activity: Activity) {
        // Does nothing when nothing is registered; the listener may already be null if it was
        // collected.
        val listener = (listenerRef ?: return).get()
        val observer = ActivityNameResolver.findTopView(activity)?.viewTreeObserver
        observer?.removeOnGlobalLayoutListener(listener)
        listenerRef?.clear()
        listenerRef = null
        // The next registration starts from a closed keyboard.
        keyboardOpen = false
        lastKeyboardFrame = null
    }
}
