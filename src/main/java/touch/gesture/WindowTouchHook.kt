package touch.gesture

import android.view.MotionEvent
import android.view.Window
import app.replay.session.events.MultiTouchEvent

/**
 * Hooks an activity window: its Window.Callback is wrapped so that every touch the window
 * dispatches is also fed to a MultiTouchDetector, after the original callback has handled it.
 */
class WindowTouchHook(private val window: Window) : GestureHost() {
    /**
     * Returns 2 if the window has no callback to wrap, 1 if already hooked, 0 after wrapping it.
     */
    override fun attach(callback: TouchCallback, attachment: AttachmentCallback): Int {
        // Without a callback there is nothing to delegate to, so the window is left untouched.
        val current = window.callback ?: return 2

        // Prevents wrapping twice, which would report every gesture more than once.
        if (current is CallbackWrapper) {
            return 1
        }

        // Every Window.Callback method not overridden below goes to current through interface
        // delegation.
        window.callback = CallbackWrapper(current, callback, attachment)
        return 0
    }

    /**
     * Puts the original callback back, unless something else has wrapped the window since.
     */
    fun detach() {
        (window.callback as? CallbackWrapper)?.let { window.callback = it.wrapped }
    }

    /**
     * Inner, so the attach and detach callbacks can be handed this hook's window.
     */
    private inner class CallbackWrapper(
        val wrapped: Window.Callback,
        private val touchCallback: TouchCallback,
        private val attachment: AttachmentCallback,
    ) : MultiTouchDetector(), Window.Callback by wrapped {

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // The window dispatches first, so that a click it posts is queued before anything a
            // reported gesture posts.
            val handled = wrapped.dispatchTouchEvent(event)
            onTouchEvent(event)
            // Returns the wrapped result, so observing touches never changes whether the window
            // consumed them.
            return handled
        }

        override fun onAttachedToWindow() {
            wrapped.onAttachedToWindow()
            // The original callback runs first, and only then is the attachment told about the
            // window.
            attachment.onAttach(window)
        }

        override fun onDetachedFromWindow() {
            // The original callback runs first here too, then the attachment hears of the detach.
            wrapped.onDetachedFromWindow()
            attachment.onDetach(window)
        }

        /**
         * MultiTouchDetector's gesture callbacks are passed unchanged to touchCallback.
         */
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
}
