/*
 * Declares the contract for hooking touch input. attach takes a callback for tap, scroll and
 * pointer events plus an attachment callback whose hooks default to no-ops, and returns an integer
 * status.
 */
package touch.gesture

import android.view.Window
import app.replay.session.events.MultiTouchEvent

abstract class GestureHost {
    interface TouchCallback {
        fun onTap(event: MultiTouchEvent)
        fun onScroll(event: MultiTouchEvent)
        fun onPointerDown(event: MultiTouchEvent)
        fun onPointerUp(event: MultiTouchEvent)
    }

    abstract class AttachmentCallback {
        open fun onDetach(window: Window) {}
        open fun onAttach(window: Window) {}
    }

    abstract fun attach(callback: TouchCallback, attachment: AttachmentCallback): Int
}
