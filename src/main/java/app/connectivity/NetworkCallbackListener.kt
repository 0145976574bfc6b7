/*
 * Turns ConnectivityManager network callbacks into monitor calls. Gaining and losing a network
 * both trigger the same reportConnectionChange, with no network passed.
 */
package app.connectivity

import android.net.ConnectivityManager
import android.net.Network

/**
 * Reports each change of the default network to the monitor.
 */
internal class NetworkCallbackListener(private val monitor: NetworkMonitor) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) = monitor.reportConnectionChange()

    override fun onLost(network: Network) = monitor.reportConnectionChange()
}
