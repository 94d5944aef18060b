package app.image.display

import android.app.ActivityManager
import android.content.Context
import android.os.Build

object DeviceCompat {

    /**
     * Whether the device can use rapid mode, the per-window frame metrics path: API 24 or newer and
     * not a low-RAM device.
     */
    @JvmStatic
    fun isSupported(context: Context): Boolean {
        // Per-window frame metrics need API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false
        // A missing ActivityManager counts as unsupported.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        return activityManager != null && !activityManager.isLowRamDevice
    }
}
