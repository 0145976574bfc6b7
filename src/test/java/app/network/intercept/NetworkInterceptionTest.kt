/*
 * Checks that intercepted requests land in the session's networkRequests with their times, status,
 * URL, method and headers. It also checks that they are recorded only while the stored options
 * have recordNetwork on. A fixed parser supplies the request data for every call.
 */
package app.network.intercept

import app.TestSupport
import app.network.header.InterceptedHeader
import app.network.request.NetworkRequestParser
import app.sdk.services.ServiceLocator
import app.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkInterceptionTest {

    private val parser = object : NetworkRequestParser {
        override val url = "https://api.test/items?page=2"
        override val method = "GET"
        override val statusCode = 200
        override val headers = listOf(InterceptedHeader("Accept", "application/json"))
    }

    @Test
    fun interceptedRequestsReachTheSessionWhenTheServerAllowsIt() {
        TestSupport.startSession()
        val requests = ServiceLocator.sessionHandler.session!!.networkRequests
        // The list is cleared first because the session and ServiceLocator are shared across tests
        // in the JVM, so earlier entries may remain.
        requests.clear()
        ServiceLocator.interceptHandler.interceptOk(100L, 250L, parser)
        ServiceLocator.interceptHandler.interceptError(300L, 400L, parser)
        // interceptOk records status "ok" and interceptError records "error", in call order.
        assertEquals(listOf("ok", "error"), requests.map { it.status })
        val json = requests[0].toJson()
        // startTime and endTime are the two arguments passed in. statusCode comes from the parser.
        assertEquals(listOf(100L, 250L, 200L), listOf(json.getLong("startTime"), json.getLong("endTime"), json.getLong("statusCode")))
        assertEquals(listOf("https://api.test/items?page=2", "GET"), listOf(json.getString("url"), json.getString("method")))
        assertEquals("Accept", json.getJSONArray("headers").getJSONObject(0).getString("name"))
    }

    @Test
    fun nothingIsRecordedWithRecordNetworkOffOrNoOptions() {
        TestSupport.startSession()
        val requests = ServiceLocator.sessionHandler.session!!.networkRequests
        requests.clear()
        // A copy of the stored options with recordNetwork off is written back, so the next call
        // must be dropped.
        SettingsStore.setOptions(SettingsStore.getOptions()!!.copy(recordNetwork = false))
        ServiceLocator.interceptHandler.interceptOk(1L, 2L, parser)
        // With the options key removed entirely the call is dropped as well, so absent options
        // count as not allowed.
        SettingsStore.removeKeys(SettingsStore.SDK_OPTIONS)
        ServiceLocator.interceptHandler.interceptError(1L, 2L, parser)
        assertEquals(0, requests.size)
    }
}
