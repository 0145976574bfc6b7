/*
 * Describes the active network from ConnectivityManager: its transport name, and whether it is
 * WiFi. With no active network, or no capabilities for it, the type is "none" and the WiFi check
 * is false.
 */
package app.settings

import android.net.NetworkCapabilities
import app.connectivity.ConnectivityManagerProvider

/**
 * Reads the active network from ConnectivityManager.
 */
object ConnectionInfo {

    /**
     * Order matters because the first match wins: a network with both WIFI and VPN transports
     * reports "wifi".
     */
    private val transports = listOf(
        NetworkCapabilities.TRANSPORT_WIFI to "wifi",
        NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
        NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
        NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
        NetworkCapabilities.TRANSPORT_VPN to "vpn"
    )

    /**
     * The active network's transport as a word, or "none" without an active network.
     */
    fun getConnectionType(): String {
        val capabilities = activeCapabilities() ?: return "none"
        // "unknown" means the network has capabilities but none of the listed transports.
        return transports.firstOrNull { capabilities.hasTransport(it.first) }?.second ?: "unknown"
    }

    fun isWifiConnected(): Boolean =
        activeCapabilities()?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    private fun activeCapabilities(): NetworkCapabilities? {
        // The manager is fetched on every call, so this needs the app context to be set.
        val manager = ConnectivityManagerProvider()
        return manager.activeNetwork?.let { manager.getNetworkCapabilities(it) }
    }
}
