/*
 * Fires the connectivity callbacks that setup registered, by hand, through Robolectric's
 * ConnectivityManager shadow. It checks that a wifi network becomes one connection event and that
 * nothing more is added once the callback is unregistered.
 */
package app.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.TestSupport
import app.sdk.services.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

// Alone in its class: NetworkMonitor keeps the ConnectivityManager of the first app that started it.
@RunWith(RobolectricTestRunner::class)
class ConnectionTrackingTest {

    @Test
    fun aDefaultNetworkChangeAddsAConnectionEventUntilUnregistered() {
        val app = TestSupport.startSession()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network is given wifi capabilities, so the callback reports it as "wifi".
        val network = manager.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        val events = ServiceLocator.sessionHandler.session!!.connectionEvents

        // Calls onAvailable on every callback registered with the shadow, which includes the SDK's
        // own callback.
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network) }
        assertEquals(listOf("wifi"), events.map { it.connection })

        val monitor = ServiceLocator.connectionTrackingHandler
        monitor.unregisterCallback()
        // The second unregister checks that unregistering twice does not throw.
        monitor.unregisterCallback()
        shadowOf(manager).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        // Only callbacks still registered with the shadow are called, so the count stays at the
        // single wifi event even with the capabilities cleared.
        shadowOf(manager).networkCallbacks.forEach { it.onLost(network) }
        assertEquals(1, events.size)
    }
}
