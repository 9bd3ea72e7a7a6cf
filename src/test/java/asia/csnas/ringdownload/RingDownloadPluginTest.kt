/*
 * Robolectric tests of the ring download plugin's native side, driven as the Flutter app drives
 * it. Each test registers the generated plugins on a new FlutterEngine and talks through its
 * DartMessenger with method calls and event-channel listens. call pumps the main looper between
 * short sleeps until the reply arrives, so work posted there by the plugin gets to run. The tests
 * cover network-type answers and streaming, file hashing limited to the app's own storage,
 * battery-based sharing resources, and the RTC receive buffer when its native library is absent.
 */
package asia.csnas.ringdownload

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.system.Os
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class RingDownloadPluginTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var dart: DartMessenger

    /**
     * A new engine per test, so handlers and listeners do not carry over.
     */
    @Before
    fun registerAsTheAppDoes() {
        val engine = FlutterEngine(context)
        GeneratedPluginRegistrant.registerWith(engine)
        dart = engine.dartExecutor.dartMessenger
    }

    /**
     * Records the answer as a comparable value, with errors as "error:<code>".
     */
    private class Reply : MethodChannel.Result {
        var value: Any? = null
        var done = false
        override fun success(result: Any?) { value = result; done = true }
        override fun error(code: String, message: String?, details: Any?) { value = "error:$code"; done = true }
        override fun notImplemented() { value = "notImplemented"; done = true }
    }

    /**
     * Keeps every event in arrival order; endOfStream is ignored.
     */
    private class Sink : EventChannel.EventSink {
        val events = mutableListOf<Any?>()
        override fun success(event: Any?) { events.add(event) }
        override fun error(code: String, message: String?, details: Any?) { events.add("error:$code") }
        override fun endOfStream() {}
    }

    /**
     * Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds. It then
     * fails with the method's name.
     */
    private fun call(channel: String, method: String, args: Any? = null): Any? {
        val reply = Reply()
        dart.call(channel, method, args, reply)
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply.done) return reply.value
            Thread.sleep(10)
        }
        throw AssertionError("no reply to $method")
    }

    /**
     * One transport. NOT_METERED is added only on request, so Wi-Fi without it is expected back as
     * "wifi_metered".
     */
    private fun capabilities(transport: Int, unmetered: Boolean): NetworkCapabilities {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        return caps
    }

    @Test
    fun networkTypeIsAnsweredAndStreamedOnChange() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        shadowOf(manager).setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_WIFI, false))
        assertEquals("wifi_metered", call("ring_download_sdk/network", "getNetworkType"))

        val sink = Sink()
        dart.listen("ring_download_sdk/network_events", null, sink)
        // Changing the shadow's capabilities is what should make the plugin push a new event.
        shadowOf(manager).setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, false))
        shadowOf(Looper.getMainLooper()).idle()
        // The expected list starts with "wifi_metered" although only cellular is set after
        // listening, so listening sends the current type first. distinct ignores any repeats.
        assertEquals(listOf("wifi_metered", "cellular"), sink.events.distinct())

        dart.cancel("ring_download_sdk/network_events", null)
        // Cancelling the stream must unregister the network callback that listening registered.
        assertEquals(0, shadowOf(manager).networkCallbacks.size)
    }

    @Test
    @Config(shadows = [HostStatLinux::class])
    fun hashFileDigestsAPrivateFileAndRefusesOneOutsideTheAppDirs() {
        // On the host the app's files belong to the user running the test: that is the app's uid here.
        ShadowProcess.setUid(Os.stat(context.filesDir.path).st_uid)
        // A varying byte pattern, so a dropped or reordered chunk would change the digest.
        val bytes = ByteArray(200_000) { (it * 31).toByte() }
        val file = File(context.filesDir, "firmware.bin").apply { writeBytes(bytes) }
        // The expected value is the lowercase hex SHA-256 of the same bytes.
        val expected = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        // A success carries the code, the digest and the size as a Long.
        val ok = call("ring_download_sdk/network", "hashFile", mapOf("id" to "0123456789abcdef0123456789abcdef", "path" to file.path))
        assertEquals(mapOf("code" to "ok", "sha256" to expected, "bytes" to 200_000L), ok)

        // createTempFile puts the file in the JVM temp folder, outside the app's own folders.
        val outside = File.createTempFile("outside", ".bin").apply { writeBytes(bytes); deleteOnExit() }
        val refused = call("ring_download_sdk/network", "hashFile", mapOf("id" to "fedcba9876543210fedcba9876543210", "path" to outside.path))
        // A refusal carries only the code, with no digest or size.
        assertEquals(mapOf("code" to "unavailable"), refused)
    }

    @Test
    fun sharingResourcesReportTheBatteryAndStreamOnlyChanges() {
        // With EXTRA_SCALE 200 the percent is level*100/200, so 57 gives 28 (28.5 truncated) and
        // 120 gives 60.
        fun battery(level: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_PRESENT, true)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 200)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
        // Sent sticky, so the plugin can read the last battery state on demand without a receiver
        // registered beforehand.
        context.sendStickyBroadcast(battery(57))

        @Suppress("UNCHECKED_CAST")
        val snapshot = call("ring_download_sdk/network", "getSharingResources") as Map<String, Any?>
        assertEquals(28, snapshot["battery_percent"])
        assertEquals(315, snapshot["temperature_deci_c"])
        assertEquals(true, snapshot["battery_healthy"])
        // Nothing listens on the events channel yet.
        assertEquals(false, snapshot["observing"])

        val sink = Sink()
        dart.listen("ring_download_sdk/sharing_resources", null, sink)
        shadowOf(Looper.getMainLooper()).idle()
        // The same level 57 again adds no event. Then 120 adds 60, so the stream holds 28 from the
        // listen and 60.
        context.sendStickyBroadcast(battery(57))
        shadowOf(Looper.getMainLooper()).idle()
        context.sendStickyBroadcast(battery(120))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(28, 60), sink.events.map { (it as Map<*, *>)["battery_percent"] })
    }

    @Test
    fun rtcReceiveBufferStaysClosedWithoutItsNativeLibrary() {
        val owner = "0123456789abcdef0123456789abcdef"
        // begin answers false when the buffer cannot be opened.
        assertEquals(false, call("ring_download_sdk/network", "beginRtcReceiveBuffer", mapOf("owner" to owner)))
        // One binding and an expiry 100 ms ahead; a buffer that never began answers "closed".
        val tuned = call(
            "ring_download_sdk/network", "tuneRtcReceiveBuffer",
            mapOf(
                "owner" to owner,
                "bindings" to listOf(mapOf("address" to "127.0.0.1", "port" to 5000)),
                "expiresAt" to System.currentTimeMillis() + 100,
            ),
        )
        assertEquals(mapOf("code" to "closed"), tuned)
    }
}
