package app.image.display

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /**
     * The label stored in connection events: "wifi", "mobile", "ethernet", "other", "offline",
     * or "unknown" when the network state cannot be read.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getConnectionType(): String {
        val info = try {
            connectivityManager().activeNetworkInfo
        } catch (e: SecurityException) {
            return "unknown"
        }
        // A network that exists but is not yet connected counts as offline.
        if (info == null || !info.isConnected) return "offline"
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> "wifi"
            ConnectivityManager.TYPE_MOBILE -> "mobile"
            ConnectivityManager.TYPE_ETHERNET -> "ethernet"
            else -> "other"
        }
    }

    /**
     * "unknown" and "offline" both give false.
     */
    @JvmStatic
    fun isWifiConnected(): Boolean = getConnectionType() == "wifi"

    private fun connectivityManager(): ConnectivityManager =
        AppContextUtils.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
