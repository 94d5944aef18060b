/*
 * Hooks a PopupWindow's touches by reading its current touch interceptor through reflection and
 * replacing it with a DelegatingTouchListener that wraps it. attach returns 2 when reading or
 * casting the field throws, 1 when a DelegatingTouchListener is already installed, and 0 after
 * installing one.
 */
package touch.gesture.popup

import android.view.View
import android.widget.PopupWindow
import app.image.display.ReflectionHelper
import touch.gesture.GestureHost

class PopupTouchHook(private val popupWindow: PopupWindow) : GestureHost() {
    override fun attach(callback: TouchCallback, attachment: AttachmentCallback): Int {
        val listener = try {
            getTouchInterceptor()
        } catch (e: Exception) {
            return 2
        }

        // Prevents wrapping twice, which would report each gesture more than once.
        if (listener is DelegatingTouchListener) {
            return 1
        }

        installInterceptor(DelegatingTouchListener(listener, callback))
        return 0
    }

    private fun installInterceptor(touchInterceptor: View.OnTouchListener) {
        popupWindow.setTouchInterceptor(touchInterceptor)
    }

    @Throws(NoSuchFieldException::class, IllegalAccessException::class)
    private fun getTouchInterceptor(): View.OnTouchListener? {
        val field = ReflectionHelper.getFieldValue("mTouchInterceptor", popupWindow)
        // A popup with no interceptor set (the usual case) gives null, which is wrapped as well.
        return field as View.OnTouchListener?
    }
}
