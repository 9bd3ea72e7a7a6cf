/*
 * Runs LifeCompanionWifiSetupPlugin inside a FlutterEngine and calls its
 * lormevia/companion_wifi_setup channel from the Dart side. A system property points the setup
 * gateway at a loopback HTTP server. joinHotspot completes the plugin's connect by giving its
 * network callback a Wi-Fi link with a default route. After that, request calls reach the server
 * with the key as a header. Tests cover scan rows, GET and POST requests, and requests refused
 * before any HTTP traffic.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.RouteInfo
import android.net.wifi.WifiManager

import io.flutter.embedding.engine.FlutterEngine

import java.net.InetAddress

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowScanResult

@RunWith(RobolectricTestRunner::class)
class LifeCompanionWifiSetupPluginTest {
    private val channel = "lormevia/companion_wifi_setup"
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = LoopbackHttpServer()
    private lateinit var engine: FlutterEngine

    @Before
    fun setUp() {
        // Set before the plugin is added; the gateway from the hotspot's route is replaced by this
        // host:port.
        System.setProperty(LifeCompanionWifiSetupPlugin.SETUP_GATEWAY_SETTING, server.hostPort)
        engine = FlutterEngine(context)
        // As MainActivity adds it.
        engine.plugins.add(LifeCompanionWifiSetupPlugin())
    }

    @After
    fun tearDown() {
        // Cleared so the property does not carry into later tests.
        System.clearProperty(LifeCompanionWifiSetupPlugin.SETUP_GATEWAY_SETTING)
        engine.destroy()
        server.close()
    }

    /**
     * Where the plugin answers later, callers idle the main looper until done.
     */
    private fun call(method: String, args: Map<String, Any?>? = null): DartReply =
        DartReply().also { engine.dartExecutor.dartMessenger.call(channel, method, args, it) }

    private fun joinHotspot() {
        val connect = call("connect", mapOf("ssid" to "LifeRing-7F3A", "password" to "setup-key-1"))
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // connect must have registered exactly one network callback, or single throws.
        val callback = shadowOf(manager).networkCallbacks.single()
        // The hotspot's route: a private gateway, which the setting replaces with this machine.
        val properties = LinkProperties().apply {
            interfaceName = "wlan0"
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByAddress(byteArrayOf(10, 0, 0, 1)), "wlan0"))
        }
        // Delivering these link properties is what resolves connect with true.
        callback.onLinkPropertiesChanged(ShadowNetwork.newInstance(7), properties)
        idleMainUntil { connect.done }
        assertEquals(true, connect.value)
    }

    @Test
    fun scanKeepsTheStrongestRowPerNetworkAndMarksSetupHotspots() {
        val wifi = context.getSystemService(WifiManager::class.java)
        shadowOf(wifi).setScanResults(listOf(
            ShadowScanResult.newInstance("Home", "aa:00:00:00:00:01", "", -70, 2412),
            ShadowScanResult.newInstance("Home", "aa:00:00:00:00:02", "", -50, 2437),
            ShadowScanResult.newInstance("Home", "aa:00:00:00:00:03", "", -60, 5180),
            ShadowScanResult.newInstance("LifeRing-7F3A", "aa:00:00:00:00:04", "", -40, 2412),
            ShadowScanResult.newInstance("LifeRing-7F3A", "aa:00:00:00:00:05", "", -45, 5180),
        ))
        // The scan replies only after the results broadcast; EXTRA_RESULTS_UPDATED true comes back
        // as fresh.
        val scan = call("scan")
        context.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
        idleMainUntil { scan.done }
        val reply = scan.value as Map<*, *>
        assertEquals(true, reply["fresh"])
        val rows = (reply["networks"] as List<*>).map { it as Map<*, *> }
        // Five rows become three, strongest first. Home's -70 row is dropped, the hotspot keeps
        // only its -40 row, and only hotspot rows have setup true.
        assertEquals(
            listOf("LifeRing-7F3A" to -40, "Home" to -50, "Home" to -60),
            rows.map { it["ssid"] to it["rssi"] },
        )
        assertEquals(listOf(true, false, false), rows.map { it["setup"] })
    }

    @Test
    fun requestReachesTheSetupServerWithItsKey() {
        joinHotspot()
        server.answer("/setup/info", 200, """{"model":"LR1"}""")
        // No body is given, so the plugin sends a GET.
        val info = call("request", mapOf("path" to "/setup/info", "key" to "setup-key-1"))
        idleMainUntil { info.done }
        assertEquals("""{"model":"LR1"}""", info.value)
        val seen = server.requests.single()
        assertEquals("GET" to "/setup/info", seen.method to seen.path)
        // The key arrives as the x-setup-key header, its name lowercased by the server.
        assertEquals("setup-key-1", seen.headers["x-setup-key"])
    }

    @Test
    fun configurePostsItsBodyAndARefusedKeyIsReportedAsAuthFailure() {
        joinHotspot()
        server.answer("/setup/configure", 401, "")
        val body = """{"ssid":"Home","password":"secret12"}"""
        // A body turns the request into a JSON POST; the 401 answer becomes error setup_auth.
        val configure = call("request", mapOf("path" to "/setup/configure", "key" to "wrong-key-1", "body" to body))
        idleMainUntil { configure.done }
        assertEquals("setup_auth", configure.errorCode)
        val seen = server.requests.single()
        assertEquals("POST", seen.method)
        assertEquals(body, seen.body)
        assertEquals("application/json", seen.headers["content-type"])
    }

    @Test
    fun requestsOutsideTheSetupPathsOrWithoutAHotspotAreRefused() {
        // Before joinHotspot there is no setup link, so the request fails with setup_disconnected.
        val early = call("request", mapOf("path" to "/setup/info", "key" to "setup-key-1"))
        assertEquals("setup_disconnected", early.errorCode)
        joinHotspot()
        val other = call("request", mapOf("path" to "/admin", "key" to "setup-key-1"))
        // A path outside /setup is refused with invalid_request, even with the hotspot joined.
        assertEquals("invalid_request", other.errorCode)
        // release drops the link, so the next request is refused again.
        call("release")
        val released = call("request", mapOf("path" to "/setup/info", "key" to "setup-key-1"))
        assertEquals("setup_disconnected", released.errorCode)
        // None of the three refused requests reached the server.
        assertTrue(server.requests.isEmpty())
    }
}
