/*
 * Reads screen size, density, dpi and orientation from the system display metrics. A real size
 * cached from an Activity's display is preferred once cacheRealSize has run.
 */
package app.image.display

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.os.Build
import android.util.TypedValue
import app.capture.orientation.Orientation
import kotlin.math.hypot

object ScreenUtils {

    @JvmStatic
    fun getOrientedHeight(): Int {
        // Switches to widthPixels in landscape. For example, a screen that is 1080x1920 in
        // portrait and reported as 1920x1080 in landscape yields 1920 in both.
        return when (Resources.getSystem().configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> Resources.getSystem().displayMetrics.widthPixels
            else                                -> Resources.getSystem().displayMetrics.heightPixels
        }
    }

    /**
     * -1 marks an unset size, and screenWidth and screenHeight fall back to the display metrics
     * until cacheRealSize fills it.
     */
    var realWidth = -1f
    var realHeight = -1f

    fun cacheRealSize(activity: Activity) {
        // Fills only while both fields are still -1, and only on API 17 or above, where
        // getRealSize exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && realWidth == -1f && realHeight == -1f) {
            val size = Point()
            activity.windowManager.defaultDisplay.getRealSize(size)
            realWidth = size.x.toFloat()
            realHeight = size.y.toFloat()
        }
    }

    val screenWidth: Float
        get() = if (realWidth != -1f) realWidth else Resources.getSystem().displayMetrics.widthPixels.toFloat()

    val screenHeight: Float
        get() = if (realHeight != -1f) realHeight else Resources.getSystem().displayMetrics.heightPixels.toFloat()

    val screenDiagonal: Float
        get() = hypot(screenWidth.toDouble(), screenHeight.toDouble()).toFloat()

    val xDpi: Float
        get() = Resources.getSystem().displayMetrics.xdpi

    val yDpi: Float
        get() = Resources.getSystem().displayMetrics.ydpi

    val density: Float
        get() = Resources.getSystem().displayMetrics.density

    val orientationCode: Int?
        get() {
            return when (Resources.getSystem().configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
                Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE_90
                else -> null
            }
        }

    /**
     * Converts using the system density; for example, 10f at density 2.0 gives 20 px.
     */
    fun Float.dpToPx(): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)
    }
}
