/*
 * Watches the device's default network on Android N and later and tracks a connection event
 * carrying the current connection type whenever a change is reported. registerCallback stores the
 * callback that unregisterCallback later removes, so registration must come first. Both calls
 * silently ignore any exception thrown during registration or removal.
 */
package app.connectivity

import android.net.ConnectivityManager
import android.os.Build
import app.sdk.analytics.SessionHandler
import app.connectivity.event.ConnectionEvent
import app.settings.ConnectionInfo

class NetworkMonitor {
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Both dependencies are resolved lazily on first use, so constructing the monitor touches
     * neither.
     */
    private val sessionHandler: SessionHandler by lazy(SessionHandlerProvider)
    private val connectivityManager: ConnectivityManager by lazy(ConnectivityManagerProvider)

    /**
     * The connection type is read at call time, and the event gets the current time as its
     * timestamp.
     */
    internal fun reportConnectionChange() {
        sessionHandler.track(ConnectionEvent(ConnectionInfo.getConnectionType()))
    }

    fun unregisterCallback() {
        // Below API 24 this method does nothing, because registerDefaultNetworkCallback only
        // exists from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback!!)
            } catch (e: Exception) {
            }
        }
    }

    fun registerCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Each call replaces the stored callback with a new listener that holds a reference to
            // this monitor.
            networkCallback = NetworkCallbackListener(this)
            try {
                connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
            } catch (e: Exception) {
            }
        }
    }
}
