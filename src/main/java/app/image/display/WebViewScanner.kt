package app.image.display

import android.graphics.Rect
import android.webkit.WebView
import app.capture.overlay.ActivityNameResolver

/**
 * Finds sensitive regions inside web content. The page's fields cannot be read from outside, so
 * while the last element the user touched is a text field the whole WebView counts as sensitive.
 * Must run on the main thread, like every WebView call.
 */
object WebViewScanner {

    fun getRects(webView: WebView): List<Rect> {
        // The hit test describes the element touched last, so the WebView stays covered until a
        // touch lands outside a text field.
        return if (webView.hitTestResult?.type == WebView.HitTestResult.EDIT_TEXT_TYPE) {
            listOf(ActivityNameResolver.getViewRect(webView))
        } else {
            emptyList()
        }
    }
}
