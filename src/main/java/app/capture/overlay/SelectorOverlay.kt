/*
 * Turns views of an activity into ElementSelector events and can overlay a popup marking one
 * selector and touch point. createClickEvent finds the view under a touch, while createEvent and
 * its focus wrappers take a given view. Both paths build the event through buildEvent, log it, and
 * return null once the activity has been collected. showSelector opens a full-window popup through
 * showPopup, then posts to the popup's view so its on-screen top is measured before SelectorView
 * shifts the coordinates.
 */
package app.capture.overlay

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import app.image.display.LogFormatter
import app.image.display.Logger
import app.replay.session.events.ElementSelector
import app.replay.session.events.TimedPoint
import java.lang.ref.WeakReference

object SelectorOverlay {
    private val TAG = SelectorOverlay::class.java.simpleName

    /**
     * Within this object, showPopup dismisses whatever this holds before creating a new popup.
     */
    var popupWindow: PopupWindow? = null

    private fun buildEvent(activity: Activity, view: View, type: String, duration: Long?): ElementSelector {
        val viewFrame = ActivityNameResolver.getViewFrame(view)
        val selectorName = ActivityNameResolver.resolveName(view)
        val activityName = activity.javaClass.simpleName
        val viewName = view.javaClass.simpleName
        val timestamp = System.currentTimeMillis()
        // A null duration throws here, so createEvent callers must supply one; the click and focus
        // helpers pass -1.
        return ElementSelector(viewFrame, selectorName, activityName, viewName, type, timestamp, duration!!)
    }

    private fun showSelector(activity: Activity, selector: ElementSelector, touch: TimedPoint) {
        val selectorView = SelectorView(activity)

        val root = ActivityNameResolver.findRootView(activity)
        val popup = showPopup(selectorView, root)

        popup.contentView.post {
            // Read after the popup is laid out; its top is where the popup's content starts on
            // screen, which SelectorView subtracts from window coordinates.
            val topOffset = ActivityNameResolver.getViewRect(popup.contentView).top

            // updateTouch does not invalidate, and the redraw that updateSelector schedules runs
            // after both calls, so this pair must stay together.
            selectorView.updateSelector(selector, topOffset)
            selectorView.updateTouch(touch, topOffset)
        }
    }

    private fun showPopup(selectorView: SelectorView, root: View): PopupWindow {
        popupWindow?.let {
            try {
                it.dismiss()
            } catch (ex: Exception) {
                // If dismissing fails, the reference is dropped so the stale popup is not
                // dismissed again.
                popupWindow = null
            }
        }

        // The overlay covers the whole root.
        return PopupWindow(selectorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true).apply {
            // The overlay takes no touches or focus, so input keeps reaching the app beneath; this
            // overrides the focusable flag passed to the constructor.
            isTouchable = false
            isFocusable = false
            isOutsideTouchable = true

            // No gravity with a 0,0 offset anchors the popup at the top-left corner of the
            // root's window.
            showAtLocation(root, Gravity.NO_GRAVITY, 0, 0)
        }
    }

    fun createClickEvent(weakActivity: WeakReference<Activity>?, rootView: View, touch: TimedPoint): ElementSelector? {
        // Null when the activity has been collected; a missing view at the touch coordinates also
        // yields null below.
        val activity = weakActivity?.get() ?: return null

        // Process touch
        val touchView = ActivityNameResolver.findViewAt(rootView, touch.x, touch.y) ?: return null

        // Send click event
        val event = buildEvent(activity, touchView, "click", -1)

        Logger.log(7, TAG, LogFormatter.formatEvent("click", event))

        return event
    }

    fun createEvent(weakActivity: WeakReference<Activity>?, focusedView: View, type: String, duration: Long?): ElementSelector? {
        val activity = weakActivity?.get() ?: return null
        
        // Send event
        val event = buildEvent(activity, focusedView, type, duration)

        Logger.log(7, TAG, LogFormatter.formatEvent(type, event))

        return event
    }

    fun createFocusStartEvent(focusedView: View, weakActivity: WeakReference<Activity>?): ElementSelector? {
        return createEvent(weakActivity, focusedView, "focus_start", -1)
    }

    fun createFocusExitEvent(focusedView: View, weakActivity: WeakReference<Activity>?): ElementSelector? {
        return createEvent(weakActivity, focusedView, "focus_exit", -1)
    }

    class SelectorView : View {
        // region Constructors
        constructor(context: Context) : super(context)
        constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
        constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
        // endregion

        private val selectorPaint by lazy {
            Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = 5f
                color = Color.GREEN
            }
        }
        private val touchPaint by lazy {
            Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = 5f
                color = Color.MAGENTA
            }
        }

        /**
         * Both stay null until the update methods run, so onDraw draws nothing before then.
         */
        private var selectorFrame: Rect? = null
        private var touchPoint: Point? = null

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            selectorFrame?.let {
                canvas.drawRect(it, selectorPaint)
            }

            touchPoint?.let {
                // The touch is marked by a ring of radius 30 pixels centred on the shifted point.
                canvas.drawCircle(it.x.toFloat(), it.y.toFloat(), 30f, touchPaint)
            }
        }

        fun updateSelector(selector: ElementSelector, topOffset: Int) {
            // getRectangle() builds a new Rect, so shifting it leaves the selector's frame as it is.
            selectorFrame = selector.viewFrame.getRectangle().apply {
                // Example: a frame top of 300 with topOffset 60 is drawn at 240 in the popup.
                offset(0, -topOffset)
            }
            invalidate()
        }

        fun updateTouch(touch: TimedPoint, topOffset: Int) {
            touchPoint = Point(touch.x, touch.y - topOffset)
        }
    }
}
