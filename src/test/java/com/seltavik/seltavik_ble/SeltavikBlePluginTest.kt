/*
 * Registers the generated plugins on a FlutterEngine and calls the seltavik_ble channel as Dart
 * would, collecting each reply as a tagged string. Two HRV history reads for one device are sent
 * back to back. The older must end at once with errorCode -2, and the newer after 8 s of looper
 * time with errorCode 6. The diagnostics log must then record the finished read.
 */
package com.seltavik.seltavik_ble

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeltavikBlePluginTest {
    private val replies = mutableListOf<String>()

    /**
     * Each reply becomes "tag ok …", "tag error code message" or "tag notImplemented", so the
     * order of answers can be compared as one list.
     */
    private fun reply(tag: String) = object : MethodChannel.Result {
        override fun success(result: Any?) { replies.add("$tag ok $result") }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            replies.add("$tag error $errorCode $errorMessage")
        }
        override fun notImplemented() { replies.add("$tag notImplemented") }
    }

    @Test
    fun anUnansweredHrvReadEndsAtItsTimeoutAndANewerReadEndsTheOlderOne() {
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        GeneratedPluginRegistrant.registerWith(engine)
        val dart = engine.dartExecutor.dartMessenger

        dart.call("seltavik_ble", "readHrvHistory", mapOf("measurementSessionId" to "s1", "deviceId" to "D1"), reply("first"))
        dart.call("seltavik_ble", "readHrvHistory", mapOf("measurementSessionId" to "s2", "deviceId" to "D1"), reply("second"))
        // idle runs only tasks due now, so at this point only the first read may have answered.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("first error hrv_read_failed errorCode=-2"), replies)

        // Advancing the looper clock 8 s lets the second read's timeout fire, which bounds that
        // timeout at 8 s.
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS)
        assertEquals("second error hrv_read_failed errorCode=6", replies.last())

        dart.call("seltavik_ble", "getMeasurementDiagnostics", mapOf("maxLines" to 2), reply("diag"))
        val lines = replies.last()
        // The reply itself is the assertion message, so a failure prints what the log returned.
        assertTrue(lines, lines.contains("stage=hrv_read_finished measurementSessionId=s2") && lines.contains("errorCode=6 samples=0"))
    }
}
