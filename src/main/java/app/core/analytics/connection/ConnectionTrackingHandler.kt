package app.core.analytics.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import app.core.services.ServiceLocator
import app.image.display.AppContextUtils
import app.image.display.Logger
import app.image.display.NetworkUtils
import app.replay.session.events.ConnectionEvent

/**
 * Logs a connection event in the session each time a network comes up or goes away, with the
 * connection type in force at that moment.
 */
class ConnectionTrackingHandler {
    private val TAG = ConnectionTrackingHandler::class.java.simpleName

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    fun start() {
        // A second start does nothing, so each network change is logged only once.
        if (networkCallback != null) return
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Called once for each network, so a device with two networks can log more than one
            // event per change.
            override fun onAvailable(network: Network) = logConnection()

            override fun onLost(network: Network) = logConnection()
        }
        val connectivityManager = AppContextUtils.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            // onAvailable is called at once for each matching network that is already up, so the
            // current connection is logged right after start.
            connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
            // Set only after registration succeeds, so a start that failed can be tried again.
            networkCallback = callback
        } catch (e: SecurityException) {
            // Without ACCESS_NETWORK_STATE the host app gets no connection events, nothing else.
            Logger.warn(-1, TAG, "Connection tracking needs ACCESS_NETWORK_STATE")
        }
    }

    private fun logConnection() {
        // The time is taken on the callback thread, but the connection type is read later, when
        // the posted block runs.
        val time = System.currentTimeMillis()
        // Callbacks come on a connectivity thread; the session is fed from the main thread.
        mainHandler.post {
            ServiceLocator.getRecordingController().logConnectionEvent(
                ConnectionEvent(NetworkUtils.getConnectionType(), time)
            )
        }
    }
}
