/*
 * Feeds each touch on a view through the multi-touch detector and forwards the resulting tap,
 * scroll and pointer events to a GestureHost.TouchCallback. The wrapped listener then decides
 * whether the event is consumed, giving false when there is none.
 */
package touch.gesture.popup

import android.view.MotionEvent
import android.view.View
import app.replay.session.events.MultiTouchEvent
import touch.gesture.GestureHost
import touch.gesture.MultiTouchDetector

internal class DelegatingTouchListener(
    private val wrappedListener: View.OnTouchListener?,
    private val touchCallback: GestureHost.TouchCallback,
) : MultiTouchDetector(), View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        onTouchEvent(event)
        return wrappedListener?.onTouch(v, event) ?: false
    }

    override fun onTap(event: MultiTouchEvent) {
        touchCallback.onTap(event)
    }

    override fun onScroll(event: MultiTouchEvent) {
        touchCallback.onScroll(event)
    }

    override fun onPointerDown(event: MultiTouchEvent) {
        touchCallback.onPointerDown(event)
    }

    override fun onPointerUp(event: MultiTouchEvent) {
        touchCallback.onPointerUp(event)
    }
}
